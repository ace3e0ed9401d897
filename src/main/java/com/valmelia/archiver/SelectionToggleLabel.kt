/*
 * Row label for the selection toggle: the done string in selection mode, otherwise select-items.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun selectionToggleLabel(state: ArchiveScreen): @Composable RowScope.() -> Unit = {
  Text(
      if (state.selectionMode) uiString(R.string.done) else uiString(R.string.select_items)
  )
}
