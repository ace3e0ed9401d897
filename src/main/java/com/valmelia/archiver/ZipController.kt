/*
 * Runs one archive job at a time: it takes picked content URIs, copies them into a private job
 * directory, has Mobilebind build the archive, and then exports it to a document the user picks.
 * Compose state (screen, canCancel) is written only inside main-thread posts or in callers'
 * threads, while blocking work runs on a single-threaded executor, so jobs run one after another.
 * work() gates every job: it refuses while loading or while an Operation is active, and it records
 * the Operation and provider signal. Shared jobs wait until ZipForegroundService calls start(), or
 * are dropped by serviceFailed(). At construction, init recovers job state left from an earlier
 * run.
 */
package com.valmelia.archiver

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlin.math.min
import mobilebind.Mobilebind
import mobilebind.Operation
import org.json.JSONObject

/**
 * A single instance per process is handed out by get(); the constructor is private.
 */
class ZipController private constructor(private val app: Application) {
    private val resolver = app.contentResolver
    private val root = File(app.filesDir, "zip-job").absolutePath
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private var active: Operation? = null
    private var providerCancellation: CancellationSignal? = null
    /**
     * Set only by cancel(system = true), so a failed job reports a system interruption instead of
     * a user cancellation.
     */
    private var timedOut = false
    var screen by mutableStateOf(ZipScreen())
        private set
    var canCancel by mutableStateOf(false)
        private set
    /**
     * Holds a worker between requesting the foreground service and that service calling start().
     */
    private var pending: (() -> Unit)? = null
    private var foreground: ZipForegroundService? = null
    init {
        // Recovery is queued on the same executor before any job, so later work cannot see a
        // half-moved directory.
        io.execute {
            runCatching {
                // Move a job left in the no-backup directory to the current location.
                val previous = File(app.noBackupFilesDir, "zip-job")
                val current = File(root)
                // The move happens only when the current directory is absent, so an existing job
                // is never overwritten.
                if (previous.exists() && !current.exists()) Files.move(previous.toPath(), current.toPath(), StandardCopyOption.ATOMIC_MOVE)
                JSONObject(Mobilebind.recoverZip(root))
            }.also { result ->
                main.post {
                    screen = result.fold({ recovered ->
                        val file = recovered.optString("path").takeIf { it.isNotEmpty() }?.let(::File)
                        val status = when {
                            recovered.optBoolean("exportInterrupted") -> msg(R.string.save_interrupted)
                            recovered.optString("status") == "interrupted" -> msg(R.string.create_interrupted)
                            else -> null
                        }
                        ZipScreen(ready = file, loading = false, status = status)
                    }, {
                        ZipScreen(loading = false, error = it.describe(msg(R.string.archive_incomplete)))
                    })
                }
            }
        }
    }

    fun select(uris: List<Uri>) {
        // Selection is ignored while busy, while an operation runs, or while a finished archive
        // awaits saving or discarding.
        if (screen.loading || active != null || screen.ready != null || uris.isEmpty()) return
        // Reject more inputs than the native archiver accepts.
        if (uris.size > Mobilebind.zipInputsLimit()) {
            screen = screen.copy(error = msg(R.string.zip_count_limit))
            return
        }
        // The limit above counts duplicates, but the stored inputs keep each URI only once.
        screen = screen.copy(inputs = uris.distinct(), status = null, error = null)
    }
    fun create(name: String, format: CreateFormat, password: String, hideNames: Boolean) {
        val inputs = screen.inputs
        if (inputs.isEmpty() || screen.ready != null) return
        val providerSignal = CancellationSignal()
        work(msg(R.string.preparing_files), cancellation = providerSignal) { operation ->
            val job = Mobilebind.beginZip(root)
            runCatching {
                // Each URI is paired with its document info: first is the display name and second
                // is the size, which is negative when unknown.
                val descriptors = inputs.map { uri -> uri to resolver.documentInfo(uri, providerSignal) }
                val encrypted = password.isNotEmpty()
                val formatInputLimit = Mobilebind.createInputLimit(format.id, encrypted)
                val formatTotalLimit = Mobilebind.createTotalLimit(format.id)
                // shr 20 turns the byte limit into whole MiB for the message.
                val totalLimitMessage = msg(R.string.total_input_limit, formatTotalLimit shr 20)
                var knownTotal = true
                var admitted = 0L
                descriptors.forEach { (_, named) ->
                    val size = named.second
                    when {
                        size > formatInputLimit -> throw DisplayFailure(limitMessage(formatInputLimit))
                        // An unknown length leaves the total unknown; limits are
                        // then enforced only while copying.
                        size < 0 -> knownTotal = false
                        // Comparing against the remaining room avoids overflowing admitted + size;
                        // for example, with a total limit of 100 and 60 admitted, a size of 50
                        // exceeds 40 and fails.
                        size > formatTotalLimit - admitted -> throw DisplayFailure(totalLimitMessage)
                        else -> admitted += size
                    }
                }
                // Copy each input into the job, enforcing the limits on the bytes
                // actually read.
                var written = 0L
                descriptors.forEach { (uri, named) ->
                    if (operation.cancelled()) throw Aborted()
                    val internal = File(job.addInput(named.first))
                    resolver.openAssetFileDescriptor(uri, "r", providerSignal)
                        ?.use { opened ->
                    opened.createInputStream().use { source -> internal.outputStream().use { target ->
                        val exactSize = if (knownTotal) admitted else -1L
                        val inputBudget = formatTotalLimit - written
                        val effectiveInputLimit = min(formatInputLimit, inputBudget)
                        // For example, with a 50 MiB per-file limit, a 100 MiB total and 80 MiB
                        // written, the budget is 20 MiB, so the cap is 20 and the total-limit
                        // message is used.
                        val inputLimitMessage = if (formatInputLimit > inputBudget) totalLimitMessage else limitMessage(formatInputLimit)
                        // The bytes returned by each copy move written forward, which shrinks the
                        // budget for later inputs.
                        written += source.transferTo(target, operation, exactSize, effectiveInputLimit, written, inputLimitMessage)
                    } }
                        }
                        ?: throw DisplayFailure(msg(R.string.file_unavailable_named, named.first))
                }
                // The stage label is posted to the main thread and dropped if this operation is no
                // longer active.
                phase(operation, msg(R.string.creating_archive))
                val result = File(job.buildArchive(name, format.id, password, hideNames, operation))
                // The lambda is returned instead of run, so work() applies it on the main thread
                // after cleanup.
                return@runCatching {
                    screen = screen.copy(inputs = emptyList(), ready = result, status = msg(R.string.ready_to_save))
                }
            }.onSuccess {
                runCatching { job.abort() }
            }.getOrElse { failure ->
                runCatching { job.abort() }
                // The failure is rethrown after cleanup so work() can pick the message to show.
                throw failure
            }
        }
    }
    fun save(uri: Uri) {
        val source = screen.ready ?: return
        work(msg(R.string.saving_archive), cancellable = false) {
            resolver.writeNewDocument(source, uri, it)
            // If the destination's name cannot be read, the source file name is shown instead.
            val named = runCatching { resolver.documentInfo(uri).first }.getOrElse { source.name }
            Mobilebind.finishZip(root)
            return@work { screen = screen.copy(ready = null, status = msg(R.string.saved_named, named)) }
        }
    }
    fun requestSave() {
        // This runs without the foreground service; on success, the returned lambda asks the UI to
        // show the destination picker.
        if (screen.ready == null) return; work(msg(R.string.preparing_save), shared = false, cancellable = false) {
            Mobilebind.startZipExport(root); { screen = screen.copy(pickDestination = true) }
        }; }
    fun destinationPickerShown() { screen = screen.copy(pickDestination = false) }
    fun cancelSave() { work(msg(R.string.closing_dialog), shared = false, cancellable = false) { Mobilebind.cancelZipExport(root); {} } }
    fun discard() {
        if (screen.ready == null) return; work(msg(R.string.removing_ready_zip), shared = false, cancellable = false) { Mobilebind.finishZip(root); { screen = screen.copy(ready = null) } }
    }

    /**
     * The action runs on the executor and returns a UI update, which runs on the main thread only
     * if the action succeeds.
     */
    private fun work(label: ArchiveMessage, shared: Boolean = true, cancellable: Boolean = true, cancellation: CancellationSignal? = null, action: (Operation) -> (() -> Unit)) {
        if (screen.loading || active != null) return
        val operation = Mobilebind.newOperation()
        active = operation; canCancel = cancellable; timedOut = false; providerCancellation = cancellation
        screen = screen.copy(stage = label, status = null, error = null)
        val worker = {
            io.execute {
                val result = runCatching { action(operation) }
                main.post {
                    // Every finished job, successful or not, stops the foreground service and
                    // clears the active-job fields before applying its result.
                    foreground?.finish(); foreground = null
                    active = null; providerCancellation = null; canCancel = false
                    screen = screen.copy(stage = null, cancelling = false)
                    result.onSuccess { it() }.onFailure {
                        // Order matters: a system timeout wins over cancellation, and both win
                        // over access or generic errors.
                        screen = when {
                            timedOut -> screen.copy(status = msg(R.string.system_interrupted))
                            operation.cancelled() -> screen.copy(status = msg(R.string.operation_cancelled))
                            it is SecurityException -> screen.copy(error = msg(R.string.source_access_revoked))
                            else -> screen.copy(error = it.describe(msg(R.string.archive_incomplete)))
                        }
                    }
                }
            }
        }
        if (shared) {
            pending = worker
            // If the service cannot be started, every field set above is reset, so a new job can
            // start.
            runCatching { ContextCompat.startForegroundService(app, Intent(app, ZipForegroundService::class.java)) }
                .onFailure { pending = null; active = null; providerCancellation = null; canCancel = false; screen = screen.copy(stage = null, error = msg(R.string.task_start_failed)) }
        } else worker()
    }

    fun start(service: ZipForegroundService) {
        val worker = pending ?: return
        // pending is cleared before running, so a repeated start() call does nothing.
        pending = null; foreground = service; worker()
    }

    fun serviceFailed() {
        // This acts only while a worker is still waiting; once it has started, the failure is left
        // to work().
        if (pending == null) return; pending = null; active = null; providerCancellation = null; canCancel = false
        screen = screen.copy(stage = null, error = msg(R.string.archiving_start_failed))
    }

    /**
     * The provider signal is cancelled on another thread so the call does not block the main
     * thread; system cancellation bypasses canCancel.
     */
    fun cancel(system: Boolean = false) { if (active != null && (system || canCancel)) { timedOut = system; screen = screen.copy(cancelling = true); active?.cancel(); providerCancellation?.let { CompletableFuture.runAsync { it.cancel() } } } }
    /**
     * Returns a fraction from 0 to 1, for example 50 of 200 bytes gives 0.25, or null when the
     * total is unknown.
     */
    fun progress(): Float? = active?.let { if (it.bytesTotal() > 0) (it.bytesDone().toDouble() / it.bytesTotal()).toFloat().coerceIn(0f, 1f) else null }
    private fun phase(operation: Operation, label: ArchiveMessage) = main.post { if (active == operation) screen = screen.copy(stage = label) }
    /**
     * Integer division rounds down to whole MiB; for example, 5,500,000 bytes shows as 5.
     */
    private fun limitMessage(bytes: Long) = msg(R.string.format_file_limit, bytes / 1048576)
    companion object {
        private var instance: ZipController? = null
        // The first Application passed is kept; later arguments are ignored.
        fun get(app: Application): ZipController = instance ?: ZipController(app).also { instance = it }
    }
}
