/*
 * Builds the entries of an actions dropdown menu. Every entry first hides the menu by setting
 * showActions to false. It then runs a callback passed in by the caller, calls into the model, or
 * sets one of the other state flags (showRecents, confirmClose or showFormats) to true. The flags
 * are MutableState objects held by the caller, so a change recomposes whatever reads them. Content
 * must be called inside a ColumnScope, such as the menu's own content lambda.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ArchiveMenu(
    private val exchange: () -> Unit,
    private val open: () -> Unit,
    private val create: (() -> Unit)?,
    private val model: ArchiveModel,
    private val screen: ArchiveScreen,
    private val focus: () -> Unit,
    private val showActions: MutableState<Boolean>,
    private val showRecents: MutableState<Boolean>,
    private val confirmClose: MutableState<Boolean>,
    private val showFormats: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
                DropdownMenuItem(
                    text = { Text("Exchange archive") },
                    onClick = {
                        showActions.value = false
                        exchange()
                    },
                )
                DropdownMenuItem(
                    text = { Text("Open another") },
                    onClick = {
                        showActions.value = false
                        open()
                    },
                )
                // The create entry exists only when a create callback was supplied; passing null
                // hides it.
                if (create != null) {
                    DropdownMenuItem(
                        text = { Text("Create archive") },
                        onClick = {
                            showActions.value = false
                            create()
                        },
                    )
                }
                // The recents entry is left out while the model's recent list is empty, so this
                // menu never sets showRecents when there is nothing to list.
                if (model.recents.items.isNotEmpty()) {
                    DropdownMenuItem(
                        text = { Text("Recently opened") },
                        onClick = {
                            showActions.value = false
                            showRecents.value = true
                        },
                    )
                }
                DropdownMenuItem(
                    text = { Text("Close archive") },
                    onClick = {
                        showActions.value = false
                        // An archive that is ready asks before closing
                        if (screen.ready != null) confirmClose.value = true
                        else model.closeArchive()
                    },
                )
                DropdownMenuItem(
                    text = { Text("Verify integrity") },
                    onClick = {
                        showActions.value = false
                        focus()
                        model.verify()
                    },
                )
                DropdownMenuItem(
                    text = { Text("Extract everything") },
                    onClick = {
                        showActions.value = false
                        focus()
                        model.extractAll()
                    },
                )
                DropdownMenuItem(
                    text = { Text("Supported formats") },
                    onClick = {
                        showActions.value = false
                        showFormats.value = true
                    },
                )
            }
}
