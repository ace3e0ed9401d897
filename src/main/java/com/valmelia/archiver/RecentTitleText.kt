/*
 * Shows a recent archive's title inside a row, on at most two lines, ending in an ellipsis when it
 * is longer.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class RecentTitleText(
    private val recent: RecentArchive,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = recent.title,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
