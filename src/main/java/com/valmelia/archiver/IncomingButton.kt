/*
 * Confirm button for the shared-files dialog: it clears the pending request, closes the exchange
 * screen, hands the files to the zip controller and shows the zip screen, and stays disabled while
 * zip.screen.ready is set.
 */
package com.valmelia.archiver

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun IncomingButton(
    zip: ZipController,
    activity: MainActivity,
    request: MainActivity.Incoming,
) {
    val idle = zip.screen.ready == null
    TextButton(
        onClick = {
            activity.incoming = null
            activity.closeExchange()
            zip.select(request.files)
            activity.showZip = true
        },
        enabled = idle,
    ) {
        Text(stringResource(R.string.shortcut_create))
    }
}
