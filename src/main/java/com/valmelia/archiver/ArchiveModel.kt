/*
 * Stages the archive volumes the user picks into a private cache directory, opens them as one set
 * through Mobilebind, pages through its folders, extracts members into temporary outputs and
 * writes those outputs to documents the user chooses. Foreground tasks go through work(): it
 * records a single active Operation, runs the action on the single-thread io executor, and posts
 * the closure the action returns back to the main looper, where screen is updated. Browsing runs
 * beside this with its own Operation, and a newer browse supersedes an older one. The archive,
 * workingDir, pending and prepared fields are changed inside actions on io, so their cleanup
 * follows the order in which tasks were queued.
 */
package com.valmelia.archiver

import android.app.Application
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import mobilebind.Archive
import mobilebind.Mobilebind
import mobilebind.Operation
import org.json.JSONArray
import org.json.JSONObject

/** One [Archive.browse] page, decoded. */
internal fun Archive.browsePage(folder: Long, query: String, offset: Long, operation: Operation): BrowsePage {
    // Asks for at most 150 rows. The offset is the number of rows already loaded, so loadMore
    // passes members.size.
    val result = browse(folder, query, offset, 150L, operation)
    // The result must be a JSON object with "rows", "total" and "ignored". A missing key throws
    // JSONException, which reaches the caller's runCatching.
    val node = JSONObject(result)
    val array = node.getJSONArray("rows")
    val rows = (0 until array.length()).map { index ->
        val row = array.getJSONObject(index)
        Member(
            id = row.getLong("id"),
            name = row.getString("name"),
            size = row.getLong("size"),
            directory = row.getBoolean("directory"),
            encrypted = row.getBoolean("encrypted"),
            extractable = row.getBoolean("extractable"),
        )
    }
    // total counts every row in the folder or query, not just this page, and count uses it to
    // decide whether more pages exist.
    return BrowsePage(rows, node.getLong("total"), node.getLong("ignored"))
}

/**
 * Owns archive state across configuration changes. Only one foreground
 * operation runs at a time; a browse is cancelled when one starts.
 */
class ArchiveModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        // Upper bound on the combined size of the staged volumes (8 GiB).
        const val LIMIT = 8589934592L
        /**
         * Lives in the companion, so it is shared by every model instance in the process and the
         * stale-staging sweep runs once.
         */
        val cleaned = AtomicBoolean()
    }

    private val resolver = application.contentResolver
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs every action, browse load, cleanup and share lookup in the order they
     * were queued. sharePrepared, dismissArchivePassword and onCleared depend on that order.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Each import creates its own "input-" directory under this folder.
     */
    private val scratch = File(application.cacheDir, "archive-work")

    init {
        // Once per process, drop staging left over from earlier runs.
        if (cleaned.compareAndSet(false, true)) {
            // The cutoff is 24 hours earlier (86,400,000 ms; the Int product does not overflow).
            // Only entries last modified before it are removed.
            val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000
            io.execute {
                scratch.listFiles()
                    ?.filter { it.lastModified() < cutoff }
                    ?.forEach { it.deleteRecursively() }
            }
        }
    }
    val recents = RecentArchives.get(application)
    /**
     * Compose state. It is reassigned on the main thread only, inside posted callbacks or in
     * direct UI calls.
     */
    var screen by mutableStateOf(ArchiveScreen())
        private set

    /**
     * The opened set. It is replaced only in readStaged and released by closeArchive or onCleared.
     */
    private var archive: Archive? = null
    /**
     * The staged directory behind archive. It is deleted when another set replaces it or the
     * archive is closed.
     */
    private var workingDir: File? = null
    /**
     * Staged input held while the archive password prompt is shown, so a retry does not copy the
     * volumes again.
     */
    private var pending: Pending? = null
    /**
     * The latest extracted file or folder that is waiting to be saved or shared.
     */
    private var prepared: File? = null
    /**
     * Non-null while foreground work runs. It blocks selection, browsing and any further work.
     */
    private var active: Operation? = null
    private var browseOperation: Operation? = null
    /**
     * The signal passed to the content resolver during an import, so cancel() can interrupt
     * provider calls as well as the engine.
     */
    private var providerCancellation: CancellationSignal? = null
    /**
     * Reruns the interrupted extraction or verification with the password entered in the member
     * prompt.
     */
    private var retryPassword: ((String) -> Unit)? = null
    /**
     * Matches the interactive flag of the running work, so closing and single-file saves cannot be
     * cancelled.
     */
    var canCancel by mutableStateOf(false)
        private set
    /**
     * Set in onCleared. Posted callbacks check it and stop touching state after the model is gone.
     */
    private var closed = false

    /**
     * Outside selection mode, tapping a directory opens it and tapping an extractable file makes
     * it the only selection. In selection mode, a tap toggles the entry. Entries that are neither
     * directories nor extractable are ignored.
     */
    fun select(member: Member) {
        if (active != null) return
        if (screen.selectionMode) {
            if (member.directory || member.extractable) {
                // Tapping an id that is already selected removes it, so the second tap on the same
                // entry undoes the first.
                val selected = if (screen.selected.containsKey(member.id)) {
                    screen.selected - member.id
                } else {
                    screen.selected + (member.id to member)
                }
                screen = screen.copy(selected = selected, message = null)
            }
        } else if (member.directory) {
            browse(screen.folders + member, "")
        } else if (member.extractable) {
            screen = screen.copy(selected = mapOf(member.id to member), message = null)
        }
    }

    /**
     * Leaving selection mode clears the selection. Entering it keeps a file already chosen by a
     * plain tap.
     */
    fun toggleSelection() {
        if (active == null) {
            screen = screen.copy(
                selectionMode = !screen.selectionMode,
                selected = if (screen.selectionMode) emptyMap() else screen.selected,
            )
        }
    }

    fun parentFolder() {
        // dropLast on an empty path still yields an empty list, which reloads the root.
        browse(screen.folders.dropLast(1), "")
    }

    fun search(value: String) {
        browse(screen.folders, value)
    }

    fun loadMore() {
        // For example, after one full page the offset is 150 and the next rows are appended to the
        // list.
        browse(screen.folders, screen.query, screen.members.size.toLong())
    }

    private fun browse(
        folders: List<Member>,
        query: String,
        offset: Long = 0,
    ) {
        // Does nothing while foreground work runs or while no archive is open.
        if (active != null || screen.name == null) return
        // The old load's posted result fails the identity check below and is dropped.
        browseOperation?.cancel()
        val operation = Mobilebind.newOperation()
        browseOperation = operation
        // A fresh listing outside selection mode clears the selection. Paging, or browsing in
        // selection mode, keeps the chosen entries across folders.
        val selected = if (offset == 0L && !screen.selectionMode) {
            emptyMap()
        } else {
            screen.selected
        }
        // Rows are cleared only for offset 0, because a later page is appended to them.
        screen = screen.copy(
            loading = true,
            members = if (offset == 0L) emptyList() else screen.members,
            folders = folders,
            query = query,
            selected = selected,
            error = null,
        )
        io.execute {
            val result = runCatching {
                val source = archive ?: throw DisplayFailure(msg(R.string.archive_closed))
                // With no folder open, the root's id is passed.
                val id = folders.lastOrNull()?.id ?: Mobilebind.RootFolder
                source.browsePage(id, query, offset, operation)
            }
            main.post {
                // A newer browse or a cleared model discards this result.
                if (closed || browseOperation !== operation) return@post
                // loading is cleared even for a cancelled load, but a cancelled load sets neither
                // rows nor an error.
                browseOperation = null
                screen = screen.copy(loading = false)
                if (operation.cancelled()) return@post
                result.fold(
                    onSuccess = { page ->
                        screen = screen.copy(
                            count = page.total,
                            members = screen.members + page.rows,
                        )
                    },
                    onFailure = {
                        screen = screen.copy(error = it.describe(msg(R.string.list_failed)))
                    },
                )
            }
        }
    }

    /**
     * imported is called on every path, including the early returns, and through work's finished
     * callback.
     */
    fun open(uris: List<Uri>, imported: () -> Unit = {}) {
        if (uris.isEmpty() || active != null) {
            imported()
            return
        }
        // The number of chosen documents is checked before anything is read.
        if (uris.size > Mobilebind.volumeLimit()) {
            screen = screen.copy(error = msg(R.string.archive_volume_limit))
            imported()
            return
        }
        // The same signal is used for the provider queries and file opens, so cancel() can stop a
        // slow provider.
        val inspection = CancellationSignal()
        // opening is true, so a password_required failure shows the archive password prompt and
        // not the member prompt.
        work(
            label = msg(R.string.importing_archive),
            passwordFor = null,
            retry = null,
            opening = true,
            interactive = true,
            inspection = inspection,
            finished = imported,
        ) { operation ->
            pending?.dir?.deleteRecursively()
            // A password prompt left over from an earlier import loses its staged input here, on
            // io.
            pending = null
            // Repeated picks of the same Uri are dropped. The pick order is kept for recents and
            // for staging.
            val distinct = uris.distinct()
            // Each entry pairs the display name (first) with the declared size (second). A
            // negative size means the size is unknown.
            val scanned = distinct.map { uri ->
                uri to resolver.documentInfo(uri, inspection)
            }
            val ordered = scanned.map { it.first }
            var knownSize = true
            var declared = 0L
            // The sum is compared as size > LIMIT - declared so it cannot overflow. For example,
            // with 6 GiB already declared, a 3 GiB volume exceeds the 2 GiB left and is rejected.
            for ((_, info) in scanned) {
                val size = info.second
                // One unknown size turns off the free-space check and the progress total. The cap
                // is still passed to each copy.
                if (size < 0) knownSize = false
                else if (size > LIMIT - declared) {
                    throw DisplayFailure(msg(R.string.volume_size_limit))
                } else declared += size
            }
            scratch.mkdirs()
            // The free-space check runs only when every size is known.
            if (knownSize && declared > scratch.usableSpace) {
                throw DisplayFailure(msg(R.string.import_space))
            }
            val candidate = Files.createTempDirectory(scratch.toPath(), "input-").toFile()
            // The archive takes the display name of the first volume in pick order.
            val name = scanned.first().second.first
            // Copy every volume into the private staging directory before opening the set.
            var staged = false
            try {
                var imported = 0L
                for ((uri, info) in scanned) {
                    if (operation.cancelled()) throw Aborted()
                    // Two volumes whose names map to the same input name collide here, and
                    // createNewFile reports the duplicate.
                    val target = File(
                        candidate,
                        Mobilebind.inputName(info.first),
                    )
                    if (!target.createNewFile()) {
                        throw DisplayFailure(msg(R.string.duplicate_volume))
                    }
                    // If the provider returns no descriptor, the import fails with the volume's
                    // name. The copy receives the declared total (or -1), the budget left under
                    // LIMIT, the bytes copied so far and the over-limit message, and the bytes it
                    // returns are added to the running count.
                    resolver.openAssetFileDescriptor(uri, "r", inspection)
                        ?.use { descriptor ->
                            descriptor.createInputStream().use { source ->
                                target.outputStream().use { stream ->
                                    imported += source.transferTo(
                                        stream,
                                        operation,
                                        if (knownSize) declared else -1,
                                        LIMIT - imported,
                                        imported,
                                        msg(R.string.volume_size_limit),
                                    )
                                }
                            }
                        } ?: throw DisplayFailure(
                        msg(R.string.file_unavailable_named, info.first),
                    )
                }
                // Relabels the busy indicator without waiting for the copy to be reported as
                // finished.
                phase(operation, msg(R.string.reading_contents))
                val result = readStaged(
                    candidate,
                    name,
                    "",
                    operation,
                    ordered,
                )
                // staged becomes true only after readStaged has made candidate the workingDir.
                staged = true
                result
            } catch (error: Exception) {
                // An encrypted directory keeps the staged input for the password prompt.
                if (error.message == "password_required" && !operation.cancelled()) {
                    // Setting pending to the candidate makes the finally block keep the directory.
                    pending = Pending(candidate, name, ordered)
                }
                throw error
            } finally {
                // Keep only the instance now owned by the model. A password
                // prompt owns its staged input until unlock or dismissal.
                if (!staged && workingDir != candidate && pending?.dir != candidate) {
                    candidate.deleteRecursively()
                }
            }
        }
    }

    private fun readStaged(
        candidate: File,
        name: String,
        password: String,
        operation: Operation,
        uris: List<Uri>,
    ): () -> Unit {
        // The set is opened and its root page read before the current archive is touched, so a
        // failure leaves the open archive as it was.
        val opened = Mobilebind.openSet(candidate.path, password, operation)
        try {
            val page = opened.browsePage(Mobilebind.RootFolder, "", 0, operation)
            // A cancellation that arrives during the root read closes the new set through the
            // catch below.
            if (operation.cancelled()) throw Aborted()
            // Only after the set succeeds are the previous archive and its staging released and
            // the new ones adopted.
            archive?.close()
            workingDir?.deleteRecursively()
            archive = opened
            workingDir = candidate
            prepared = null
            pending = null
            // The returned closure runs on main. It replaces the whole screen, which drops
            // folders, selection and messages.
            return {
                screen = ArchiveScreen(
                    name = name,
                    count = page.total,
                    members = page.rows,
                    ignored = page.ignored,
                    unlocked = password.isNotEmpty(),
                )
                recents.remember(name, uris)
            }
        } catch (error: Exception) {
            // Closes the set when it is not adopted, so only the model's own archive stays open.
            opened.close()
            throw error
        }
    }

    fun unlockArchive(password: String) {
        // The reading_directory label lets work show incorrect_password if the password is asked
        // for again.
        screen = screen.copy(archivePassword = false)
        work(
            label = msg(R.string.reading_directory),
            passwordFor = null,
            retry = null,
            opening = true,
            interactive = true,
        ) { operation ->
            val source = pending ?: throw DisplayFailure(msg(R.string.choose_archive_again))
            val candidate = source.dir
            val name = source.name
            val uris = source.uris
            try {
                readStaged(candidate, name, password, operation, uris)
            } catch (error: Exception) {
                // A wrong password leaves the same private instance available;
                // cancellation and other failures discard the staged input.
                if (error.message != "password_required" || operation.cancelled()) {
                    candidate.deleteRecursively()
                    pending = null
                }
                throw error
            }
        }
    }

    /**
     * Hides the prompt at once. The deletion is queued behind any import that may still be setting
     * pending.
     */
    fun dismissArchivePassword() {
        screen = screen.copy(
            archivePassword = false,
            error = null,
        )
        // Discard the staged input on the worker thread.
        io.execute {
            pending?.dir?.deleteRecursively()
            pending = null
        }
    }

    fun extractSelected(preview: Boolean = false) {
        val values = screen.selected.values.toList()
        if (values.isEmpty()) return
        // A single target applies only to one file outside selection mode. Directories and
        // multi-selections go through extractTree by id.
        val single = values.singleOrNull()
            ?.takeUnless { it.directory || screen.selectionMode }
        // A preview needs exactly one file.
        if (preview && single == null) return
        val detail = single?.name?.let { ArchiveMessage.Detail(it) }
            ?: msg(R.string.selected_entries)
        val askAgain = { password: String ->
            if (single != null) {
                extract(single, password, preview)
            } else {
                extractTree(values.map { it.id }, detail, password)
            }
        }
        // The member prompt is skipped when the set was unlocked with a password or no selected
        // entry is encrypted. Otherwise askAgain waits for the prompt.
        if (screen.unlocked || !values.any { it.encrypted }) {
            askAgain("")
        } else {
            askPassword(detail, askAgain)
        }
    }

    fun verify(password: String = "") {
        // The arguments are, in order: label, password detail (the same label), retry (::verify,
        // so a password prompt reruns it), opening false and interactive true.
        work(
            msg(R.string.verifying_archive),
            msg(R.string.verifying_archive),
            ::verify,
            false,
            true,
        ) { operation ->
            val source =
                archive ?: throw DisplayFailure(msg(R.string.archive_closed))
            // The report must be JSON with the integer fields "files" and "skipped".
            val report = JSONObject(source.verify(password, operation))
            val skipped = report.getInt("skipped")
            val value = msg(R.string.verified_count, report.getInt("files"))
            val summary =
                if (skipped > 0) msg(R.string.verified_with_skipped, value, skipped) else value
            return@work {
                screen = screen.copy(message = summary)
            }
        }
    }

    fun extractAll() {
        // Passing the root folder's id alone extracts everything, with no password.
        extractTree(listOf(Mobilebind.RootFolder), msg(R.string.entire_archive), "")
    }

    private fun askPassword(detail: ArchiveMessage, retry: (String) -> Unit) {
        retryPassword = retry
        // A non-null password field shows the member prompt, and any earlier error is cleared.
        screen = screen.copy(password = detail, error = null)
    }

    fun dismissPassword() {
        retryPassword = null
        screen = screen.copy(password = null)
    }

    fun unlock(password: String) {
        // Does nothing if the prompt was already dismissed.
        val retry = retryPassword ?: return
        // Clearing the prompt first lets the retry install a new retryPassword if the password is
        // asked for again.
        dismissPassword()
        retry(password)
    }

    private fun extract(member: Member, password: String, preview: Boolean) {
        work(
            if (preview) msg(R.string.preparing_preview) else msg(R.string.extracting),
            ArchiveMessage.Detail(member.name),
            { extract(member, it, preview) },
            false,
            true,
        ) { operation ->
            val source = archive ?: throw DisplayFailure(msg(R.string.archive_closed))
            // The engine returns the path of the extracted file.
            val temporary = File(source.extract(member.id, password, operation))
            // If cancelled after the file was written, its temporary parent is removed and the run
            // is reported as cancelled.
            if (operation.cancelled()) {
                temporary.parentFile?.deleteRecursively()
                throw Aborted()
            }
            // Runs on io and deletes the previous output's directory before recording this one.
            replacePrepared(temporary)
            return@work {
                screen = screen.copy(
                    ready = temporary.name,
                    readyDirectory = false,
                    shareReady = if (preview) temporary else null,
                    pendingSave = !preview,
                )
            }
        }
    }

    private fun extractTree(ids: List<Long>, detail: ArchiveMessage, password: String) {
        // The folder name is the archive name minus its last extension. For example,
        // "photos.tar.gz" becomes "photos.tar", and a blank result such as one from ".zip" uses
        // the default name.
        val base = screen.name?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            ?: uiString(R.string.default_archive_name)
        work(
            msg(R.string.extracting_entries),
            detail,
            { extractTree(ids, detail, it) },
            false,
            true,
        ) { operation ->
            val source = archive ?: throw DisplayFailure(msg(R.string.archive_closed))
            val result = JSONObject(
                source.extractTree(JSONArray(ids).toString(), base, password, operation)
            )
            val temporary = File(result.getString("path"))
            if (operation.cancelled()) {
                temporary.parentFile?.deleteRecursively()
                throw Aborted()
            }
            replacePrepared(temporary)
            val skipped = result.getInt("skipped")
            return@work {
                screen = screen.copy(
                    ready = temporary.name,
                    readyDirectory = true,
                    pendingSave = true,
                    message = if (skipped > 0) msg(R.string.skipped_count, skipped) else null,
                )
            }
        }
    }

    // Each prepared output sits in its own temporary parent. Removing it
    // replaces the earlier output instead of keeping its directory.
    private fun replacePrepared(temporary: File?) {
        prepared?.parentFile?.deleteRecursively()
        prepared = temporary
    }

    fun previewShown() {
        screen = screen.copy(shareReady = null)
    }

    // Reads the prepared file on the worker, after any queued work has finished.
    fun sharePrepared(open: (File) -> Unit) {
        // A folder output cannot be shared, and nothing is shared while work runs.
        if (active != null || screen.readyDirectory) return
        io.execute {
            val candidate = prepared ?: return@execute
            main.post {
                // Checked again on main, because a save, a new extraction or a close may have
                // changed the output since the request.
                if (
                    !closed &&
                    screen.ready == candidate.name &&
                    active == null
                ) {
                    open(candidate)
                }
            }
        }
    }

    fun closeArchive() {
        // Not cancellable. The arguments are label, no password detail, no retry, not opening, not
        // interactive.
        work(
            msg(R.string.closing_archive),
            null,
            null,
            false,
            false,
        ) {
            archive?.close()
            workingDir?.deleteRecursively()
            pending?.dir?.deleteRecursively()
            archive = null
            workingDir = null
            pending = null
            prepared = null
            return@work {
                // A default screen drops the name, so later browse calls return early.
                screen = ArchiveScreen()
            }
        }
    }

    fun requestSave() {
        // Reopens the save picker for an output that is still ready.
        if (active == null && screen.ready != null) {
            screen = screen.copy(pendingSave = true)
        }
    }

    fun savePickerShown() {
        screen = screen.copy(pendingSave = false)
    }

    fun save(uri: Uri) {
        // A single-file save is not cancellable, unlike saveTree.
        work(msg(R.string.saving_file), null, null, false, false) { operation ->
            val temporary = prepared
                ?: throw DisplayFailure(msg(R.string.extracted_file_missing))
            resolver.writeNewDocument(temporary, uri, operation)
            // The temporary output is deleted only after the document was written. A failed write
            // keeps it for another attempt.
            replacePrepared(null)
            return@work {
                screen = screen.copy(ready = null, message = msg(R.string.saved_named, temporary.name))
            }
        }
    }

    fun saveTree(uri: Uri) {
        work(
            msg(R.string.saving_folder),
            null,
            null,
            false,
            true,
        ) { operation ->
            val temporary = prepared
                ?: throw DisplayFailure(msg(R.string.extracted_files_missing))
            // Returns the name shown in the confirmation.
            val name = resolver.writeNewTree(temporary, uri, operation)
            replacePrepared(null)
            return@work {
                screen = screen.copy(
                    ready = null,
                    readyDirectory = false,
                    message = msg(R.string.saved_named, name),
                )
            }
        }
    }

    fun cancel() {
        // Only interactive work can be cancelled. Both the engine operation and the provider
        // signal are cancelled.
        if (canCancel) {
            screen = screen.copy(cancelling = true)
            active?.cancel()
            providerCancellation?.cancel()
        }
    }

    // Fraction of the active operation's bytes done, or null when the total is unknown.
    fun progress(): Float? = active?.let {
        val total = it.bytesTotal()
        // For example, 50 of 200 bytes gives 0.25. The clamp keeps counters that run past the
        // total at 1.
        if (total <= 0) null else (it.bytesDone().toDouble() / total).toFloat().coerceIn(0f, 1f)
    }

    private fun work(
        label: ArchiveMessage,
        passwordFor: ArchiveMessage?,
        retry: ((String) -> Unit)?,
        opening: Boolean,
        interactive: Boolean,
        inspection: CancellationSignal? = null,
        finished: () -> Unit = {},
        action: (Operation) -> () -> Unit,
    ) {
        // A second request while work is active is dropped silently, including its finished
        // callback.
        if (active != null) return
        // A running browse is cancelled and forgotten so its result cannot land during or after
        // this work.
        browseOperation?.cancel()
        browseOperation = null
        val operation = Mobilebind.newOperation()
        active = operation
        providerCancellation = inspection
        canCancel = interactive
        screen = screen.copy(
            busy = label,
            cancelling = false,
            loading = false,
            error = null,
            message = null,
        )
        io.execute {
            // The action's exception is captured here so that clearing active always happens on
            // main.
            val result = runCatching { action(operation) }
            main.post {
                // Runs before the closed check, so open's callback fires even after the model is
                // cleared.
                finished()
                if (closed) return@post
                active = null
                providerCancellation = null
                canCancel = false
                screen = screen.copy(busy = null, cancelling = false)
                // Failures are matched in order: an unfinished export keeps its own message, then
                // any failure after cancellation is reported as cancelled, then password cases,
                // revoked access and finally the generic description.
                result.fold(
                    onSuccess = { it() },
                    onFailure = { error ->
                        when {
                            error is UnfinishedExport -> {
                                screen = screen.copy(error = error.description)
                            }

                            operation.cancelled() -> {
                                screen = screen.copy(message = msg(R.string.operation_cancelled))
                            }

                            error.message == "password_required" && opening -> {
                                // Opening an encrypted directory asks for the archive password.
                                screen = screen.copy(
                                    archivePassword = true,
                                    error = if (label == msg(R.string.reading_directory)) {
                                        msg(R.string.incorrect_password)
                                    } else {
                                        null
                                    },
                                )
                            }

                            // Needs both a prompt detail and a retry. For example, closeArchive
                            // and save pass neither and fall through to the generic error.
                            error.message == "password_required" && passwordFor != null && retry != null -> {
                                askPassword(passwordFor, retry)
                                // The hint is added when the archive was already unlocked or a
                                // single file was being extracted.
                                if (screen.unlocked || label == msg(R.string.extracting)) {
                                    screen = screen.copy(error = msg(R.string.check_member_password))
                                }
                            }

                            error is SecurityException -> {
                                // Read access to the document was revoked.
                                screen = screen.copy(error = msg(R.string.access_revoked))
                            }

                            else -> screen = screen.copy(error = error.describe(msg(R.string.operation_failed)))
                        }
                    },
                )
            }
        }
    }

    private fun phase(operation: Operation, label: ArchiveMessage) {
        main.post {
            // Only relabels if the same operation is still active, so a late post cannot rename a
            // later task.
            if (!closed && active === operation) screen = screen.copy(busy = label)
        }
    }

    override fun onCleared() {
        closed = true
        // Non-interactive work is left to finish. The cleanup below is queued behind it on io.
        browseOperation?.cancel()
        if (canCancel) {
            active?.cancel()
            providerCancellation?.cancel()
        }
        // Release the archive and staged files on the worker, after queued work.
        io.execute {
            archive?.close()
            workingDir?.deleteRecursively()
            pending?.dir?.deleteRecursively()
        }
        // shutdown still runs the tasks already queued, including the cleanup above, but accepts
        // no new ones.
        io.shutdown()
    }

    /**
     * The staged directory, the archive name, and the Uris in pick order for recents.
     */
    private data class Pending(val dir: File, val name: String, val uris: List<Uri>)
}
