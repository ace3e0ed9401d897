/*
 * Builds the top of a file-exchange screen and each row of its received-files list with Jetpack
 * Compose, reading state from ExchangeModel and passing user actions back to it.
 * NetworkExchangeHeader shows messages, resume progress, local-operation progress, and then either
 * the running network transfer or the idle receive and send controls. InboxItem shows one received
 * entry with open, open-as-archive, save and delete buttons. Both share the opening, browsing and
 * openError states with openFile, and a non-null opening value disables every open button until
 * the current open finishes.
 */
package com.valmelia.archiver

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import mobilebind.Mobilebind

/**
 * Shows either the running transfer with its decide and cancel actions or the idle controls, never
 * both, because the run block after the elvis operator only executes when model.network is null.
 */
@Composable
internal fun LazyItemScope.NetworkExchangeHeader(
    model: ExchangeModel,
    relayPass: ManagedActivityResultLauncher<Array<String>, *>,
    context: Context,
    readQR: ManagedActivityResultLauncher<Array<String>, *>,
    choose: ManagedActivityResultLauncher<Array<String>, *>,
    input: List<Uri>,
    openError: MutableState<ArchiveMessage?>,
    scope: CoroutineScope,
    openArchive: (List<File>) -> Unit,
    opening: MutableState<String?>,
    browsing: MutableState<ReceivedFile?>
) {
    Column(
        Modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A failure held in openError takes precedence over model.error, so at most one error line
        // shows, and accessibility services announce it politely.
        val openErrorValue by openError
        (openErrorValue ?: model.error)?.let { failure -> Text(text = failure.render(), color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        model.checkpoint?.let { checkpoint ->
            val saved = checkpoint.optLong("savedForRetry")
            val total = checkpoint.optLong("total")
            // The guard keeps the ratio finite; for example, 50 MB saved of 200 MB total gives
            // progress 0.25.
            if (total > 0L) {
                Text(uiString(R.string.resume_bytes, Formatter.formatFileSize(InterfaceLanguage.context, saved), Formatter.formatFileSize(InterfaceLanguage.context, total)))
                // The lambda is remembered per saved and total pair, so the indicator gets the
                // same function object until either number changes.
                val progress = remember(saved, total) {
                    {
                        (saved.toDouble() / total).toFloat()
                    }
                }
                LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
            }
        }
        model.notice?.let { notice -> Text(text = notice.render(), modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        // Offers only the most recently received entry, matched by name in the inbox; if no inbox
        // entry has that name, no button appears. A directory is handed to browsing, while a file
        // goes through openFile.
        model.inbox.find { file -> file.name == model.lastReceived }?.let { received ->
            TextButton(enabled = opening.value == null, onClick = remember(received, scope, context, openArchive) {
                {
                    if (received.directory) {
                        browsing.value = received
                    } else {
                        openFile(scope, opening, openError, context, openArchive, browsing, File(received.path))
                    }
                }
            }, content = { Text(uiString(R.string.open_received)) })
        }
        // While opening holds a file name, an indeterminate bar shows under that name.
        opening.value?.let { name ->
            Text(uiString(R.string.opening_named, name))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        model.localStage?.let {
            val cancelling = model.cancellingLocal
            // While cancelling, the progress supplier always returns null, replacing the
            // model-driven progress, and the stopping message replaces the stage text.
            ProgressLine(if (cancelling) msg(R.string.stopping_operation) else it, false, model.canCancelLocal, if (cancelling) remember<() -> Float?> { { null } } else remember(model) {
                progressAction(model)
            }, remember(model) { cancelLocalAction(model) })
        }
        model.network?.let { transfer ->
            ExchangeTransfer(transfer, remember(model) { decideAction(model) }, remember(model) { cancelNetworkAction(model) })
        } ?: run {
            // The hint changes once a relay pass is loaded, and the button below launches a picker
            // that accepts any file type.
            Text(if (model.hasRelayPass) uiString(R.string.relay_license_active) else uiString(R.string.relay_license_hint))
            TextButton(enabled = !model.busy, onClick = remember(relayPass) {
                {
                    relayPass.launch(arrayOf("*/*"))
                }
            }, content = { RelayLicenseLabel(model) })

            Text(uiString(R.string.receiving_files), style = MaterialTheme.typography.titleLarge)
            Button(enabled = !model.busy, onClick = remember(model) { { model.receive() } }, content = { Text(uiString(R.string.receive_files)) })
            HorizontalDivider()
            Text(uiString(R.string.send), style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(enabled = !model.busy, value = model.address, onValueChange = remember(model) { { model.changeAddress(it) } }, modifier = Modifier.fillMaxWidth(), label = { Text(uiString(R.string.address_or_invite)) }, singleLine = true)
            TextButton(enabled = !model.busy, onClick = remember(context, model) {
                {
                    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Only the first clip item is read, coerced to text; an empty clipboard leaves
                    // the address unchanged, while pasted text is trimmed before use.
                    val text = manager.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
                    if (text != null) model.changeAddress(text.trim())
                }
            }, content = { Text(uiString(R.string.paste_invite)) })
            TextButton(enabled = !model.busy, onClick = remember(readQR) { { readQR.launch(arrayOf("image/png", "image/jpeg")) } }, content = { Text(uiString(R.string.read_qr_image)) })
            TextButton(enabled = !model.busy, onClick = remember(model) { { model.discover() } }, content = { Text(uiString(R.string.find_devices)) })
            OutlinedButton(enabled = !model.busy, onClick = remember(choose) { { choose.launch(arrayOf("*/*")) } }, content = { ChooseFilesLabel(input) })
            // The same lanFileLimit check also disables the send button, so this line explains why
            // sending is unavailable.
            if (input.size > Mobilebind.lanFileLimit().toInt()) {
                Text(uiString(R.string.transfer_file_count_limit))
            }
            // Sending needs a typed address or a remote peer, and a file count within the limit
            Button(enabled = !model.busy && (model.address.isNotBlank() || model.selectedPeer?.remote == true) && input.isNotEmpty() && input.size <= Mobilebind.lanFileLimit().toInt(), onClick = remember(model, input) {
                {
                    // When no peer is selected, an empty peer id is passed, so a typed address
                    // alone can drive the send.
                    model.send(model.address, model.selectedPeer?.id ?: "", input)
                }
            }, content = { SendFilesLabel(model) })
        }
    }
}

/**
 * Renders one received entry picked by index; the buttons that only open the item are disabled
 * while another open is in progress, and the save and delete buttons are disabled while the model
 * is busy.
 */
@Composable
internal fun InboxItem(
    items: List<ReceivedFile>,
    coroutineScope: CoroutineScope,
    context: Context,
    openArchive: (List<File>) -> Unit,
    model: ExchangeModel,
    saveFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    opening: MutableState<String?>,
    browsing: MutableState<ReceivedFile?>,
    openError: MutableState<ArchiveMessage?>,
    deleteItem: MutableState<ReceivedFile?>,
    itemScope: LazyItemScope,
    index: Int,
) {
    // index must lie within items, otherwise this lookup throws.
    val item = items[index]
    Column(Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
        TextButton(onClick = openFileAction(item, browsing, coroutineScope, opening, openError, context, openArchive), enabled = opening.value == null) {
            Text(item.name, style = MaterialTheme.typography.titleMedium)
        }
        // Only plain files get the archive option; it calls openFile with true as an extra
        // argument, unlike the received-file button in the header.
        if (!item.directory) {
            TextButton(onClick = {
                openFile(coroutineScope, opening, openError, context, openArchive, browsing, File(item.path), true)
            }, enabled = opening.value == null) {
                Text(stringResource(R.string.open_as_archive))
            }
        }
        // The item is stored in model.exportItem before either picker launches. Folders use
        // saveFolder with a null argument, and files use saveFile with the item's name.
        TextButton(onClick = {
            model.exportItem = item
            if (item.directory) saveFolder.launch(null) else saveFile.launch(item.name)
        }, enabled = !model.busy) { Text(stringResource(R.string.save_to_files)) }
        // Tapping only records the item in deleteItem; nothing is removed at this point.
        TextButton(onClick = { deleteItem.value = item }, enabled = !model.busy) {
            Text(stringResource(R.string.delete_item))
        }
    }
}
