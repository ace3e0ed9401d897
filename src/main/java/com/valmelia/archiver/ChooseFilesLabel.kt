/*
 * Picks the file chooser's row label from how many files are selected.
 */
package com.valmelia.archiver

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChooseFilesLabel(input: List<Uri>) {
    // An empty list shows the prompt, while three Uris pass 3 as the count argument.
    Text(
        if (input.isEmpty()) uiString(R.string.choose_files)
        else uiString(R.string.change_selection_count, input.size),
    )
}
