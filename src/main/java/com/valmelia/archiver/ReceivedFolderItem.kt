/*
 * Adds one text button per file to a lazy list. Tapping a directory writes it into the shared
 * folder state, and tapping anything else passes the file to the open callback.
 */
package com.valmelia.archiver

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import java.io.File

internal fun LazyListScope.receivedFolderItems(
    items: List<File>,
    folderState: MutableState<File>,
    open: (File) -> Unit
) {
    items(items) { file ->
        val onClick: () -> Unit = remember(file, folderState, open) {
            {
                // The directory check runs at click time rather than when the list was built.
                if (file.isDirectory) {
                    folderState.value = file
                } else {
                    open(file)
                }
            }
        }
        TextButton(onClick) {
            Text(file.name)
        }
    }
}
