/*
 * Builds the content of an animated-visibility block: a full-width, single-line outlined text
 * field that shows and writes back a shared search string, and can be disabled.
 */
package com.valmelia.archiver

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The handler is kept across recompositions while the same state is passed, so a pasted
 * 300-character string keeps its first 240.
 */
internal fun archiveSearchField(
    search: MutableState<String>,
    enabled: Boolean
): @Composable AnimatedVisibilityScope.() -> Unit = {
  OutlinedTextField(
      value = search.value,
      // The search text is capped at 240 characters.
      onValueChange = remember(search) { { value: String -> search.value = value.take(240) } },
      modifier = Modifier.fillMaxWidth(),
      enabled = enabled,
      label = { Text(uiString(R.string.search)) },
      singleLine = true
  )
}
