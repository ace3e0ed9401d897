/*
 * Per-index lazy-list row that shows the string at that index as text.
 */
package com.valmelia.archiver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun stringItem(items: List<String>): @Composable LazyItemScope.(Int) -> Unit = { index ->
  Text(items[index])
}
