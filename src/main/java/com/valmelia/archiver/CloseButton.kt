/*
 * Draws a text button labelled Close that runs the given callback when tapped.
 */
package com.valmelia.archiver

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun CloseButton(close: () -> Unit) {
    TextButton(onClick = close) { Text("Close") }
}
