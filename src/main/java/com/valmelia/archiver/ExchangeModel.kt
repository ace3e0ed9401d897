/*
 * Runs the screen state for exchanging files over the local network through the Mobilebind engine,
 * exposing peers, received files, progress and messages as Compose state. Short actions pass
 * through local, which refuses to start while anything is busy, clears the old notice, error and
 * lastReceived, sets localStage and optionally creates a cancellable Operation before
 * LocalOperation runs the work. Sending and receiving add launchTransfer on top of that: it starts
 * a LANTransfer on the IO dispatcher, stores it, takes a first snapshot and hands it to
 * pollTransfer. The cancelNetworkStart flag covers a cancel that arrives while a transfer is still
 * starting.
 */
package com.valmelia.archiver

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mobilebind.LANTransfer
import mobilebind.Mobilebind
import mobilebind.Operation
import org.json.JSONArray
import org.json.JSONObject

class ExchangeModel(internal val app: Application) : AndroidViewModel(app) {
    /**
     * Opened on first use, with its data under the no-backup directory and named by the global
     * device-name setting, or by the device model when that setting is null.
     */
    internal val engine by lazy {
        val name = Settings.Global.getString(app.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL
        Mobilebind.openLAN(File(app.noBackupFilesDir, "lan").path, name)
    }
    /**
     * The cancellable handle of the current local step; busy, progress and the cancel methods all
     * read it.
     */
    internal var operation: Operation? = null
    internal var transfer: LANTransfer? = null
    /**
     * Set when a cancel arrives while a transfer is still starting, so launchTransfer can cancel
     * the transfer once work returns it.
     */
    private var cancelNetworkStart = false
    var exportItem: ReceivedFile? = null
    var hasRelayPass by mutableStateOf(false)
        private set
    var known by mutableStateOf<List<ExchangePeer>>(emptyList())
        private set
    var nearby by mutableStateOf<List<ExchangePeer>>(emptyList())
        private set
    var inbox by mutableStateOf<List<ReceivedFile>>(emptyList())
        private set
    var localStage by mutableStateOf<ArchiveMessage?>(null)
        internal set
    var checkpoint by mutableStateOf<JSONObject?>(null)
        internal set
    var network by mutableStateOf<JSONObject?>(null)
        internal set
    var notice by mutableStateOf<ArchiveMessage?>(null)
        internal set
    var lastReceived by mutableStateOf<String?>(null)
        internal set
    var error by mutableStateOf<ArchiveMessage?>(null)
        internal set
    var address by mutableStateOf("")
        private set
    var selectedPeer by mutableStateOf<ExchangePeer?>(null)
        private set
    var pickedFiles by mutableStateOf<List<Uri>>(emptyList())
    var cancellingLocal by mutableStateOf(false)
        internal set

    /**
     * Both loads must succeed before the lists change, so a failure keeps the old lists and only
     * sets error. The Job is returned so forget and remove can wait for the reload.
     */
    fun refresh(): Job = viewModelScope.launch {
        try {
            val saved = withContext(Dispatchers.IO) { SavedListLoader(this@ExchangeModel).load() }
            hasRelayPass = withContext(Dispatchers.IO) { RelayPassCheck(this@ExchangeModel).hasRelayPass() }
            known = saved.first
            inbox = saved.second
        } catch (e: Exception) {
            error = message(e)
        }
    }

    fun changeAddress(text: String) {
        // Typing makes the text differ from any chosen peer, so the selection is dropped.
        address = text.take(512)
        selectedPeer = null
    }

    fun selectPeer(peer: ExchangePeer) {
        selectedPeer = peer
        // A remote peer leaves the address blank, so send gets a non-empty id with a blank address
        // and passes an empty value to the engine.
        address = if (peer.remote) "" else peer.address
    }

    fun discover() = local(msg(R.string.finding_devices)) {
        nearby = withContext(Dispatchers.IO) { discoverDevices() }
        if (nearby.isEmpty()) notice = msg(R.string.no_devices)
    }

    fun forget(peer: ExchangePeer) = local(msg(R.string.remove_device)) {
        withContext(Dispatchers.IO) { forgetPeer(peer) }
        nearby = nearby.filterNot { it.id == peer.id }
        // Clears both the field and the selection when the removed peer was the one chosen.
        if (selectedPeer?.id == peer.id) changeAddress("")
        refresh().join()
    }

    fun remove(item: ReceivedFile) = local(msg(R.string.removing_incoming)) {
        withContext(Dispatchers.IO) { ReceivedRemoval(this@ExchangeModel, item).remove() }
        refresh().join()
    }

    fun installRelayPass(uri: Uri) = local(msg(R.string.checking_relay_license), true) { cancel ->
        withContext(Dispatchers.IO) { installRelayPass(uri, cancel!!) }
        hasRelayPass = true
        notice = msg(R.string.relay_license_active)
    }

    fun readQR(uri: Uri, loaded: (String) -> Unit) = local(msg(R.string.reading_qr), true) {
        QrLoader(this, uri, loaded).load(it)
    }

    fun save(item: ReceivedFile, destination: Uri) = local(msg(R.string.saving), true) { cancel ->
        withContext(Dispatchers.IO) { ReceivedSave(this@ExchangeModel, item, destination, cancel).save() }
        notice = msg(R.string.saved)
    }

    fun send(address: String, id: String, input: List<Uri>) = launchTransfer(msg(R.string.preparing_files)) { cancel ->
        val value = if (id.isNotEmpty() && address.isBlank()) "" else Mobilebind.lanAddress(address)
        val resolver = app.contentResolver
        // Each entry pairs a display name with a size. Cancellation is checked between lookups, so
        // a long pick list can be aborted.
        val infos = input.map { uri ->
            if (cancel.cancelled()) throw Aborted()
            resolver.documentInfo(uri)
        }
        val limit = Mobilebind.lanByteLimit()
        // A negative total marks a file whose size is unknown or over the limit.
        val total = if (infos.any { it.second < 0 || it.second > limit }) -1L else infos.sumOf { it.second }
        // The -1 marker is never above the limit, so unknown sizes get through here and only the
        // copy budget bounds them. With a limit of 100, sizes 60 and 50 give 110 and fail, while
        // 60 plus an unknown size give -1 and go on.
        if (total > limit) throw DisplayFailure(msg(R.string.mobile_transfer_limit))
        // The draft is closed in the finally block whether sending succeeds, fails or is aborted.
        val draft = engine.newDraft()
        var written = 0L
        try {
            input.forEachIndexed { index, uri ->
                if (cancel.cancelled()) throw Aborted()
                val name = infos[index].first
                val output = File(draft.add(name))
                resolver.openInputStream(uri)?.use { stream ->
                    output.outputStream().use { target ->
                        val remaining = limit - written
                        // written grows by what each copy returns, so every later file gets a
                        // smaller remaining budget and the total across files is bounded.
                        written += stream.transferTo(target, cancel, total, remaining, written, msg(R.string.mobile_transfer_limit))
                    }
                } ?: throw DisplayFailure(msg(R.string.open_named_failed, name))
            }
            if (cancel.cancelled()) throw Aborted()
            engine.send(value, id, networkPrefixes(), draft)
        } finally {
            draft.close()
        }
    }

    fun receive() = launchTransfer(msg(R.string.starting_receiver)) { engine.receive(true, networkPrefixes()) }

    internal fun networkPrefixes(): String = app.getSystemService(ConnectivityManager::class.java)
        .let { manager ->
            (listOfNotNull(manager.activeNetwork) + manager.allNetworks)
                .distinct()
                .flatMap { network ->
                    val capabilities = manager.getNetworkCapabilities(network)
                    val allowed = capabilities != null &&
                        (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    if (allowed) manager.getLinkProperties(network)?.linkAddresses.orEmpty() else emptyList()
                }
                .filter { it.address is Inet4Address }
                .distinct()
                .joinToString(" ") { "${it.address.hostAddress}/${it.prefixLength}" }
        }
        .ifEmpty { "127.0.0.1/8" }

    fun decide(yes: Boolean) {
        transfer?.decide(yes)
    }

    fun cancelNetwork() {
        // The flag is set and the operation cancelled only while a transfer is starting. An
        // already running transfer is cancelled either way.
        if (localStage == msg(R.string.preparing_files) || localStage == msg(R.string.starting_receiver)) {
            cancelNetworkStart = true
            operation?.cancel()
        }
        transfer?.cancel()
    }

    fun leaveScreen() {
        // Stops a receiver that is starting, listening or preparing to receive when the screen is
        // left. Other transfers keep running.
        if (localStage == msg(R.string.starting_receiver) || network?.optString("stage") in setOf("listening", "preparingReceive")) {
            cancelNetwork()
        }
    }

    fun cancelIfActive() {
        // Keeps a starting or listening receiver alive and cancels anything else.
        if (localStage == msg(R.string.starting_receiver) || network?.optString("stage") == "listening") return
        cancelNetwork()
    }

    fun cancelLocal() {
        operation?.let {
            // Marking this first turns canCancelLocal false, so the cancel control can't be
            // pressed twice. Without an operation the call does nothing.
            cancellingLocal = true
            it.cancel()
        }
    }

    fun progress(): Float? = operation?.let {
        val total = it.bytesTotal()
        // Returns null when the total is zero or unknown. Otherwise 30 of 120 bytes gives 0.25,
        // clamped to the range 0 to 1.
        if (total > 0) (it.bytesDone().toDouble() / total).coerceIn(0.0, 1.0).toFloat() else null
    }

    val canCancelLocal: Boolean
        get() = operation != null && !cancellingLocal

    val busy: Boolean
        get() = localStage != null || transfer != null || network != null

    private fun local(label: ArchiveMessage, cancellable: Boolean = false, work: suspend (Operation?) -> Unit) {
        // Only one action at a time: calls made while busy are silently dropped.
        if (busy) return
        notice = null
        error = null
        lastReceived = null
        cancellingLocal = false
        localStage = label
        // Non-cancellable work receives null, so callers that use cancel!! must pass cancellable
        // as true.
        operation = if (cancellable) Mobilebind.newOperation() else null
        val cancel = operation
        viewModelScope.launch { LocalOperation(this@ExchangeModel, cancel, work).run() }
    }

    private fun launchTransfer(label: ArchiveMessage, work: (Operation) -> LANTransfer) {
        if (busy) return
        // Reset before starting so a flag left from an earlier start can't cancel this transfer.
        cancelNetworkStart = false
        local(label, true) { cancel ->
            val started = withContext(Dispatchers.IO) { work(cancel!!) }
            // A transfer cancelled this way is still stored and polled, so its final stage reaches
            // the screen.
            if (cancelNetworkStart) started.cancel()
            checkpoint = null
            transfer = started
            network = withContext(Dispatchers.Default) { snapshotTransfer(started) }
            viewModelScope.launch { pollTransfer(started) }
        }
    }

    override fun onCleared() {
        operation?.cancel()
        transfer?.cancel()
    }

    internal fun message(error: Exception): ArchiveMessage = error.describe(msg(R.string.action_failed))

    internal fun peers(json: String): List<ExchangePeer> = rows(json) {
        // Missing name, address or id throw; remote defaults to false.
        ExchangePeer(it.getString("name"), it.getString("address"), it.getString("id"), it.optBoolean("remote"))
    }

    /**
     * Parses a JSON array of objects in order. An empty array gives an empty list, and malformed
     * input throws.
     */
    internal fun <T> rows(json: String, parse: (JSONObject) -> T): List<T> {
        val array = JSONArray(json)
        val length = array.length()
        val list = ArrayList<T>(length)
        for (i in 0 until length) {
            list.add(parse(array.getJSONObject(i)))
        }
        return list
    }

}
