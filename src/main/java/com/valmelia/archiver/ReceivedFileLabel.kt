/*
 * Row content that shows only the file's name, invoked as an extension on RowScope.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.io.File

private class ReceivedFileLabel(
    private val file: File
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(file.name)
    }
}
