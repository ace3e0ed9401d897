/*
 * On click, a directory becomes folderState's current folder, and any other file is passed to open
 * instead.
 */
package com.valmelia.archiver

import androidx.compose.runtime.MutableState
import java.io.File

private class FolderEntryClick(
    private val file: File,
    private val open: (File) -> Unit,
    private val folderState: MutableState<File>
) : () -> Unit {
    override fun invoke() {
        if (file.isDirectory) folderState.value = file
        else open(file)
    }
}
