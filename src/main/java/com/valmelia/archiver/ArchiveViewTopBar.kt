/*
 * Builds a Material 3 top app bar from state holders and callbacks owned by the caller. When the
 * screen has no name, the bar offers only the network-transfer button; once a name is set, it
 * offers a search toggle and an Actions button that opens a dropdown holding ArchiveMenu. The
 * MutableState flags are shared with the caller, so any flip made here or inside the menu is seen
 * wherever those states are read. Every button follows the single enabled flag.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

// Top bar of the archive view: title, language picker, exchange button or search toggle,
// and the Actions menu.
internal class ArchiveViewTopBar(
    private val title: String,
    private val create: (() -> Unit)?,
    private val state: ArchiveScreen,
    private val exchange: () -> Unit,
    private val enabled: Boolean,
    private val searchVisible: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val model: ArchiveModel,
    private val showActions: MutableState<Boolean>,
    private val open: () -> Unit,
    private val focus: () -> Unit,
    private val showRecents: MutableState<Boolean>,
    private val confirmClose: MutableState<Boolean>,
    private val showFormats: MutableState<Boolean>
) {
    /**
     * TopAppBar is marked experimental in Material 3, so the opt-in is needed for this call to
     * compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { ArchiveTitleText(title).Content() },
            actions = {
                // Interface language picker, shown when create is available.
                if (create != null) InterfaceLanguageMenu()
                if (state.name == null) {
                    // The exchange callback is passed straight through as the click handler, and
                    // ArchiveMenu receives the same callback.
                    TextButton(onClick = exchange, enabled = enabled) { Text(stringResource(R.string.network_transfer)) }
                } else {
                    // Toggle the search field; hiding it clears the query.
                    val closeSearch = {
                        searchVisible.value = !searchVisible.value
                        if (!searchVisible.value) {
                            // The query is cleared in both places so the field and the model stay
                            // in step; without the model call, the old filter would stay applied
                            // while the field is hidden.
                            search.value = ""
                            model.search("")
                        }
                    }
                    TextButton(onClick = closeSearch, enabled = enabled) { Text(stringResource(R.string.search)) }
                    // The Box gives the dropdown a parent to anchor to, so the menu opens at the
                    // Actions button rather than elsewhere in the bar.
                    Box(contentAlignment = Alignment.TopStart) {
                        // Opening only sets the flag; the DropdownMenu below reads it to decide
                        // whether it is expanded.
                        TextButton(onClick = { showActions.value = true }, enabled = enabled) { Text(stringResource(R.string.actions)) }
                        // Tapping outside or pressing back dismisses the menu by clearing the same
                        // flag that opened it.
                        DropdownMenu(expanded = showActions.value, onDismissRequest = { showActions.value = false }) {
                            // A new ArchiveMenu is built on each recomposition of the dropdown
                            // content, and it shares showActions, showRecents, confirmClose and
                            // showFormats with the caller.
                            with(ArchiveMenu(
                                exchange = exchange,
                                open = open,
                                create = create,
                                model = model,
                                screen = state,
                                focus = focus,
                                showActions = showActions,
                                showRecents = showRecents,
                                confirmClose = confirmClose,
                                showFormats = showFormats
                            )) { Content() }
                        }
                    }
                }
            }
        )
    }
}
