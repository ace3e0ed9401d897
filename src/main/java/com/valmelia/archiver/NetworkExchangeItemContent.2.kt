package com.valmelia.archiver

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import java.io.File

@Composable
private fun NetworkExchangeItemContent(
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
    // The index must lie within items, or this read throws; the list and the index have to come
    // from the same pass.
    val item = items[index]
    Column(Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
        // While opening holds a value, both open buttons stay disabled, so only one open runs at a
        // time.
        TextButton(onClick = browseFileAction(item, browsing, coroutineScope, opening, openError, context, openArchive), enabled = opening.value == null) {
            Text(item.name, style = MaterialTheme.typography.titleMedium)
        }
        if (!item.directory) {
            TextButton(onClick = {
                openFile(coroutineScope, opening, openError, context, openArchive, browsing, File(item.path), true)
            }, enabled = opening.value == null) {
                Text(stringResource(R.string.advanced_open))
            }
        }
        // Set exportItem before launching, so the picker result can be matched to this item.
        // Folders launch with no starting location; files suggest their own name.
        TextButton(onClick = {
            model.exportItem = item
            if (item.directory) saveFolder.launch(null) else saveFile.launch(item.name)
        }, enabled = !model.busy) { Text(stringResource(R.string.save_file)) }
        // Save and delete are gated by model.busy rather than by opening.
        TextButton(onClick = { deleteItem.value = item }, enabled = !model.busy) {
            Text(stringResource(R.string.delete))
        }
    }
}
