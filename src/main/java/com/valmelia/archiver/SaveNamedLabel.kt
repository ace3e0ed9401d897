package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// Save button label naming the target, kept to one line.
internal class SaveNamedLabel(private val name: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Long names are cut with an ellipsis rather than wrapping the button label.
        Text(text = uiString(R.string.save_named, name), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
