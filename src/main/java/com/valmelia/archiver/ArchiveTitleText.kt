/*
 * Shows the given title as a single line of text, ending in an ellipsis when it is too long for
 * the space.
 */
package com.valmelia.archiver

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class ArchiveTitleText(
    private val title: String,
) {
    @Composable
    fun Content() {
                Text(
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
}
