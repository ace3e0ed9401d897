/*
 * Builds the network transfer screen and its dialogs in Compose. NetworkExchange registers the
 * document pickers, shows a top bar around NetworkExchangeContent, and keeps the confirmation and
 * browse dialogs in local nullable states: a non-null value shows a dialog and null hides it.
 * openFile runs in the screen's coroutine scope and is guarded by the shared opening state, so
 * only one open can be in progress at a time. ExchangeTransfer draws a single transfer event JSON
 * object, and its "stage" field decides the text, progress bars and buttons shown.
 * TransferCountdown counts down to a deadline once per second.
 */
package com.valmelia.archiver

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds the screen's dialog state and the activity-result launchers, and passes both, together
 * with the scope and context, into NetworkExchangeContent so that its actions can start pickers
 * and open dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NetworkExchange(
    model: ExchangeModel,
    close: () -> Unit,
    openArchive: (List<File>) -> Unit,
) {
    // Read once per composition and passed to the content as a plain value, so the content sees
    // the model's selection as it stood when the screen was last composed.
    val pickedFiles = model.pickedFiles
    // Each of these nullable states drives one dialog or status: removing, forgetting and browsing
    // show their dialogs while non-null, opening holds the file name being opened, and openError
    // holds the last open failure.
    val removing = remember { mutableStateOf<ReceivedFile?>(null) }
    val forgetting = remember { mutableStateOf<ExchangePeer?>(null) }
    val browsing = remember { mutableStateOf<ReceivedFile?>(null) }
    val opening = remember { mutableStateOf<String?>(null) }
    val openError = remember { mutableStateOf<ArchiveMessage?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        // An empty result, from a cancelled or empty pick, keeps the previous selection instead of
        // clearing it.
        if (it.isNotEmpty()) model.pickedFiles = it
    }
    val relayPass = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.installRelayPass(uri)
    }
    val readQR = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.readQR(uri, model::changeAddress)
    }
    val saveFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val item = model.exportItem
        // Both save launchers act on whatever exportItem the model holds when the result arrives.
        // They clear it even when the user cancels and uri is null, so a stale item is never saved
        // by a later pick.
        if (item != null && uri != null) model.save(item, uri)
        model.exportItem = null
    }
    val saveFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val item = model.exportItem
        if (item != null && uri != null) model.save(item, uri)
        model.exportItem = null
    }
    // Keyed on the model, so the refresh runs once for each model instance. join keeps the effect
    // suspended until that refresh job finishes.
    LaunchedEffect(model) { model.refresh().join() }
    BackHandler(onBack = close)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(uiString(R.string.network_transfer)) },
                navigationIcon = {
                    IconButton(onClick = close) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, uiString(R.string.back))
                    }
                },
                actions = {},
            )
        },
    ) { padding ->
        NetworkExchangeContent(
            model, scope, context, openArchive, relayPass, readQR, pickFiles, pickedFiles,
            saveFolder, saveFile, openError, opening, browsing, forgetting, removing,
        )(padding)
    }
    // The dialogs are composed after the Scaffold so that they appear over the screen content.
    removing.value?.let { file ->
        ExchangeDelete(
            uiString(R.string.remove_inbox_question),
            file.name,
            { removing.value = null },
            {
                model.remove(file)
                // The state is cleared only after the model call, so the dialog closes once the
                // removal has been requested.
                removing.value = null
            },
        )
    }
    forgetting.value?.let { peer ->
        ExchangeDelete(
            uiString(R.string.forget_device_question),
            peer.name,
            { forgetting.value = null },
            {
                model.forget(peer)
                forgetting.value = null
            },
        )
    }
    browsing.value?.let { file ->
        ReceivedFolderDialog(File(file.path), { browsing.value = null }) {
            // Files picked while browsing go through openFile with forced left false. On success
            // it also clears browsing, which closes this dialog.
            openFile(scope, opening, openError, context, openArchive, browsing, it)
        }
    }
}

// Opens a received file as an archive when it has archive sources, otherwise passes it to openResult.
internal fun openFile(
    scope: CoroutineScope,
    opening: MutableState<String?>,
    openError: MutableState<ArchiveMessage?>,
    context: Context,
    openArchive: (List<File>) -> Unit,
    browsing: MutableState<ReceivedFile?>,
    file: File,
    forced: Boolean = false,
) {
    // A second request while an open is still running is ignored, so repeated taps cannot start
    // parallel opens.
    if (opening.value != null) return
    opening.value = file.name
    // Clears the error from any earlier attempt, so a failure message only ever describes the
    // current file.
    openError.value = null
    scope.launch {
        try {
            // receivedSources runs on the IO dispatcher, and forced is passed through to it
            // unchanged.
            val sources = withContext(Dispatchers.IO) { receivedSources(file, forced) }
            if (sources.isEmpty()) {
                // Without archive sources, the file is handed to openResult with false, and the
                // browse dialog stays open.
                openResult(context, file, false)
            } else {
                // The browse dialog is closed before the archive is opened, so it does not stay
                // above the archive view.
                browsing.value = null
                openArchive(sources)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled scope does not show up as an open failure.
            throw e
        } catch (e: Exception) {
            openError.value = msg(R.string.open_received_failed, file.name)
        } finally {
            // Runs on success, failure and cancellation alike, so a failed or cancelled open never
            // blocks later opens.
            opening.value = null
        }
    }
}

/** Lets the user walk a received folder below [root] and pick a file from it. */
@Composable
private fun ReceivedFolderDialog(
    root: File,
    close: () -> Unit,
    open: (File) -> Unit,
) {
    // Keyed on root, so a new root resets navigation back to that root.
    var folder by remember(root) { mutableStateOf(root) }
    val entries by produceState<List<File>?>(initialValue = null, folder) {
        // Setting null first shows the progress bar instead of the previous folder's entries while
        // the new listing loads.
        value = null
        value = withContext(Dispatchers.IO) {
            // listFiles returns null for an unreadable path or one that is not a directory, and
            // that becomes an empty list. The sort puts directories first, because false sorts
            // before true, then orders names without regard to case. For example, b.txt, a.txt and
            // the folder Docs sort as Docs, a.txt, b.txt.
            folder.listFiles()
                ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
                ?: emptyList()
        }
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text(uiString(R.string.close)) } },
        title = { Text(folder.name) },
        text = {
            Column {
                // There is no Up button at the root, so navigation through this dialog never
                // climbs above root.
                if (folder != root) {
                    // Falls back to root when there is no parent, so folder is never set to null.
                    TextButton(onClick = { folder = folder.parentFile ?: root }) {
                        Text(uiString(R.string.up))
                    }
                }
                val list = entries
                if (list == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else if (list.isEmpty()) {
                    Text(uiString(R.string.no_files))
                } else {
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Keying on the path keeps each row's identity stable when the listing is
                        // replaced.
                        items(list, key = { it.path }) { entry ->
                            TextButton(
                                onClick = { if (entry.isDirectory) folder = entry else open(entry) },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * A section heading: a divider above a large title, with the width capped at 560dp.
 */
@Composable
internal fun ExchangeHeading(title: String) {
    Column(Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
        HorizontalDivider(Modifier.padding(bottom = 12.dp))
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Generic confirmation dialog. dismiss is used both for a tap outside the dialog and for the
 * Cancel button.
 */
@Composable
private fun ExchangeDelete(
    title: String,
    name: String,
    dismiss: () -> Unit,
    confirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(title) },
        text = { Text(name) },
        confirmButton = { TextButton(onClick = confirm) { Text(uiString(R.string.delete_item)) } },
        dismissButton = { TextButton(onClick = dismiss) { Text(uiString(R.string.cancel)) } },
    )
}

/**
 * Reads every field of the event through the opt getters, so an absent field gives an empty string
 * or 0. The exception is stage, where getString throws when it is missing.
 */
@Composable
internal fun ExchangeTransfer(
    event: JSONObject,
    confirmReceive: (Boolean) -> Unit,
    cancel: () -> Unit,
) {
    val context = LocalContext.current
    val stage = event.getString("stage")
    val code = event.optString("code")
    val peer = event.optString("peer")
    val done = event.optLong("done")
    // -1 marks an unknown total. Every check further down treats a negative total as "don't show a
    // size or a fraction".
    val total = event.optLong("total", -1L)
    // Only these stages show measured progress along with the name of the current file.
    val progress = stage in listOf(
        "sending",
        "receiving",
        "preparingResume",
        "verifying",
    )
    val confirm = stage == "confirmSend" || stage == "confirmReceive"
    // Any stage not listed here falls back to the connecting text. The polite live region lets
    // accessibility services announce each change of stage.
    Text(
        when (stage) {
            "verifying" -> uiString(R.string.verifying_files)
            "listening" -> uiString(R.string.waiting_sender)
            "findingPeer" -> uiString(R.string.finding_recipient)
            "preparingReceive" -> uiString(R.string.preparing_invite)
            "waitingOffer" -> uiString(R.string.waiting_file_list)
            "preparingOffer" -> uiString(R.string.preparing_request)
            "preparingResume" -> uiString(R.string.checking_before_send)
            "waitingApproval" -> uiString(R.string.waiting_recipient)
            "waitingReceipt" -> uiString(R.string.waiting_delivery)
            "sending" -> uiString(R.string.sending)
            "startingTransfer" -> uiString(R.string.starting_receive)
            "confirmSend" -> uiString(R.string.compare_device_codes)
            "confirmReceive" -> uiString(R.string.incoming_transfer)
            "receiving" -> uiString(R.string.receiving_files)
            "publishing" -> uiString(R.string.saving_inbox)
            "cancelling", "stopping" -> uiString(R.string.stopping_transfer)
            else -> uiString(R.string.connecting)
        },
        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        style = MaterialTheme.typography.titleLarge,
    )
    if (peer.isNotBlank()) Text(peer)
    // Any non-blank route other than "internet" is shown as a direct connection.
    val path = event.optString("route")
    if (path.isNotBlank()) {
        Text(
            if (path == "internet") {
                uiString(R.string.via_internet)
            } else {
                uiString(R.string.direct_connection)
            },
            style = MaterialTheme.typography.labelMedium,
        )
    }
    if (stage == "waitingApproval") Text(uiString(R.string.recipient_accept_hint))
    if (stage == "preparingResume") Text(uiString(R.string.hashing_for_resume))
    if (stage == "findingPeer") Text(uiString(R.string.ask_open_transfer))
    if (stage == "waitingReceipt") Text(uiString(R.string.receiver_saving))
    if (stage == "waitingOffer") {
        Text(
            if (code.isEmpty()) {
                uiString(R.string.sender_prepares_files)
            } else {
                uiString(R.string.compare_with_sender)
            },
        )
    }
    // The code is shown only while confirming or while waiting for the offer. The "compare code"
    // prompt appears only in the confirm stages.
    if (code.isNotBlank() && (confirm || stage == "waitingOffer")) {
        if (confirm) Text(uiString(R.string.compare_code))
        Text(code, style = MaterialTheme.typography.headlineMedium)
    }
    if (stage == "listening") {
        val invite = event.optJSONArray("addresses")
        if (invite == null || invite.length() == 0) {
            Text(uiString(R.string.invite_needs_network))
        }
        if (invite != null && invite.length() > 0) {
            // Only the first address is used for the QR code, the copy button and the share
            // button.
            val url = invite.getString(0)
            // The QR image is built off the main thread and rebuilt only when the URL changes. It
            // stays null, and so hidden, until it is ready.
            val qr by produceState<ImageBitmap?>(initialValue = null, key1 = url) {
                value = withContext(Dispatchers.Default) { loadInviteQr(url) }
            }
            qr?.let {
                Image(
                    it,
                    uiString(R.string.invite_qr),
                    Modifier.size(168.dp),
                )
            }
            Text(uiString(R.string.ready_show_qr))
            TextButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText(uiString(R.string.archive_invite), url),
                    )
                },
            ) { Text(uiString(R.string.copy_invite)) }
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, url),
                            uiString(R.string.archive_invite),
                        ),
                    )
                },
            ) { Text(uiString(R.string.share_invite)) }
        }
    }
    if (stage == "confirmReceive") {
        val names = event.optJSONArray("names")
        if (names != null) {
            for (index in 0 until names.length()) Text(names.getString(index))
        }
        // Counts the roots not listed by name. For example, roots 12 with 5 names shows "7 more".
        // When roots is absent it reads as 0, the result is negative and the line is hidden.
        val more = event.optInt("roots") - (names?.length() ?: 0)
        if (more > 0) {
            Text(uiString(R.string.more_files, more))
        }
        // Shown only when the total is known, which excludes the -1 default.
        if (total >= 0L) Text(Formatter.formatFileSize(InterfaceLanguage.context, total))
    }
    if (stage == "listening" || confirm) {
        // A missing deadline reads as 0, and TransferCountdown then draws nothing.
        TransferCountdown(event.optLong("deadline"))
    }
    // retained is clamped to the range 0 through total. With an unknown total of -1, the upper
    // bound becomes 0, so retained is 0 and there is no resumed view.
    val retained = event.optLong("retained").coerceIn(0L, total.coerceAtLeast(0L))
    val resumed = retained > 0L && total > 0L
    if (resumed) {
        // Clamped so that delivered is never below retained or above total. For example, with
        // total 100, retained 40 and delivered 70, the saved part covers 40% of the bar and the
        // new part runs from 40% to 70%.
        val delivered = event.optLong("delivered").coerceIn(retained, total)
        val colorScheme = MaterialTheme.colorScheme
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(CircleShape),
        ) {
            val track = colorScheme.surfaceVariant
            val saved = colorScheme.primary
            val fresh = colorScheme.tertiary
            // Drawing order matters: the full track first, then the delivered width, then the
            // retained width on top. This leaves only the part between retained and delivered in
            // the tertiary color.
            drawRect(color = track)
            drawRect(
                color = fresh,
                size = Size(width = size.width * (delivered / total.toDouble()).toFloat(), height = size.height),
            )
            drawRect(
                color = saved,
                size = Size(width = size.width * (retained / total.toDouble()).toFloat(), height = size.height),
            )
        }
        Text(
            uiString(
                R.string.retained_bytes,
                Formatter.formatFileSize(InterfaceLanguage.context, retained),
            ),
        )
        // Shows the bytes moved in this session and the bytes still left. With the numbers above,
        // that is 30 sent and 30 remaining.
        Text(
            uiString(
                R.string.session_bytes,
                Formatter.formatFileSize(InterfaceLanguage.context, delivered - retained),
                Formatter.formatFileSize(InterfaceLanguage.context, total - delivered),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (progress) {
        if (total > 0L) {
            // done is clamped to at most total. For example, 150 of 100 becomes a fraction of 1.0
            // and shows 100%.
            val fraction = (done.toDouble() / total).coerceIn(0.0, 1.0).toFloat()
            // In a resumed transfer, the two-color bar takes the place of this bar, except while
            // verifying.
            if (!resumed || stage == "verifying") {
                // Keying on stage starts a new animation for each stage, so the bar jumps to the
                // new stage's fraction instead of sliding there from the last stage's value.
                key(stage) {
                    val visible by animateFloatAsState(
                        fraction,
                        tween(160),
                        label = "transferProgress",
                    )
                    LinearProgressIndicator(
                        progress = { visible },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            Text(
                uiString(
                    R.string.transfer_progress,
                    Formatter.formatFileSize(InterfaceLanguage.context, done),
                    Formatter.formatFileSize(InterfaceLanguage.context, total),
                    (100 * fraction).toInt(),
                ),
            )
        } else {
            // With a total of zero or an unknown total, an indeterminate bar is shown instead.
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        val current = event.optString("current")
        if (current.isNotBlank()) Text(current, maxLines = 1, overflow = TextOverflow.Ellipsis)
    } else if (!confirm && stage != "listening") {
        // Every other waiting stage gets an indeterminate bar. The confirm stages and listening
        // have their own content instead.
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // Both confirm stages send true to accept and false to decline through the same callback.
    if (confirm) {
        Button(onClick = { confirmReceive(true) }) {
            Text(
                if (stage == "confirmSend") {
                    uiString(R.string.code_matches)
                } else {
                    uiString(R.string.accept)
                },
            )
        }
        TextButton(onClick = { confirmReceive(false) }) { Text(uiString(R.string.decline)) }
    } else if (stage !in listOf("cancelling", "stopping", "publishing")) {
        TextButton(onClick = cancel) {
            Text(
                if (stage == "listening") {
                    uiString(R.string.stop_receiving)
                } else {
                    uiString(R.string.cancel)
                },
            )
        }
    }
}

/** Shows the time left until [deadlineSeconds], a Unix time in seconds, as minutes and seconds. */
@Composable
private fun TransferCountdown(deadlineSeconds: Long) {
    if (deadlineSeconds <= 0L) return
    // The initial value is computed right away, so the first frame already shows the correct time.
    val remaining by produceState(
        initialValue = (deadlineSeconds - System.currentTimeMillis() / 1000).coerceAtLeast(0L),
        key1 = deadlineSeconds,
    ) {
        // Recomputes once per second and stops at zero. A new deadline restarts the loop because
        // the deadline is the key.
        while (true) {
            value = (deadlineSeconds - System.currentTimeMillis() / 1000).coerceAtLeast(0L)
            if (value == 0L) break
            delay(1000L)
        }
    }
    // For example, 125 seconds remaining shows as 2 minutes and 5 seconds.
    Text(
        uiString(
            R.string.time_remaining,
            remaining / 60,
            remaining % 60,
        ),
        style = MaterialTheme.typography.labelMedium,
    )
}
