/*
 * Builds the tap handler for a received entry. A directory becomes the browsed entry, and any
 * other path goes to openFile along with the shared state holders.
 */
package com.valmelia.archiver

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal fun openFileAction(
    file: ReceivedFile,
    browsing: MutableState<ReceivedFile?>,
    scope: CoroutineScope,
    opening: MutableState<String?>,
    openError: MutableState<ArchiveMessage?>,
    context: Context,
    openArchive: (List<File>) -> Unit,
): () -> Unit = {
    if (file.directory) {
        // This only records the folder, and nothing is opened here.
        browsing.value = file
    } else {
        openFile(scope, opening, openError, context, openArchive, browsing, File(file.path))
    }
}
