/*
 * Labels the relay license button, with replace wording when the model already holds a relay pass
 * and add wording otherwise.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RelayLicenseLabel(model: ExchangeModel) {
    Text(
        if (model.hasRelayPass) uiString(R.string.replace_relay_license)
        else uiString(R.string.add_relay_license),
    )
}
