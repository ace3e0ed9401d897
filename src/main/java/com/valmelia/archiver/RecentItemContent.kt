/*
 * Draws one row of the recent archives list as a text button showing the archive's title. Tapping
 * the button runs a RecentOpenAction.
 */
package com.valmelia.archiver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RecentItemContent(
    private val items: List<RecentArchive>,
    private val focus: () -> Unit,
    private val model: ArchiveModel,
    private val showRecents: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val recent = items[index]
        // The remember keys are focus, model and recent. showRecents is not a key, so passing only
        // a different state object keeps the old action.
        val onClick = remember(focus, model, recent) {
            RecentOpenAction(focus, model, recent, showRecents)
        }
        TextButton(
            onClick = onClick,
            content = { with(RecentTitleText(recent)) { Content() } },
        )
    }
}
