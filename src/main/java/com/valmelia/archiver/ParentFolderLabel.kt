/*
 * Row label that shows an up arrow and the last folder's name on one ellipsized line.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * The folders list must not be empty, or last() throws.
 */
private fun parentFolderLabel(state: ArchiveScreen): @Composable RowScope.() -> Unit = {
  Text(
      text = "↑  ${state.folders.last().name}",
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
  )
}
