/*
 * Draws the "show more" row at the end of a lazy list; clicking it asks the model for the next
 * batch.
 */
package com.valmelia.archiver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class LoadMoreItem(
    private val enabled: Boolean,
    private val state: ArchiveScreen,
    private val model: ArchiveModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Loading more is disabled while the model is browsing.
        val canLoadMore = enabled && !state.loading
        // remember(model) keeps one LoadMoreReference for as long as the model instance stays the
        // same, so the button is not handed a new handler on every recomposition.
        TextButton(onClick = remember(model) { LoadMoreReference(model) }, enabled = canLoadMore) { Text(stringResource(R.string.show_more)) }
    }
}
