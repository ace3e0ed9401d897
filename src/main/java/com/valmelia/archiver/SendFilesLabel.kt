/*
 * Labels the send button, switching to retry wording whenever the model holds a non-null error.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SendFilesLabel(model: ExchangeModel) {
    Text(
        if (model.error == null) uiString(R.string.send_files)
        else uiString(R.string.retry_sending),
    )
}
