/*
 * Lists the folder held in the state, sorted by lowercase name; a non-directory or unreadable
 * folder yields an empty list.
 */
package com.valmelia.archiver

import androidx.compose.runtime.MutableState

import java.io.File
import java.util.Locale

internal suspend fun loadReceivedFolderEntries(folder: MutableState<File>): List<File> =
    folder.value.listFiles()
        ?.sortedBy { it.name.lowercase(Locale.ROOT) }
        ?: emptyList()
