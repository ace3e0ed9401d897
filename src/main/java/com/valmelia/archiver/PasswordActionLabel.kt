/*
 * Row content that shows the given action text as a plain label.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun passwordActionLabel(action: String): @Composable RowScope.() -> Unit = {
  Text(action)
}
