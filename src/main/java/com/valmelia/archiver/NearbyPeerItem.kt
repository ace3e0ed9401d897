/*
 * Renders one list row as a button labelled with the peer's name; a tap passes that peer to
 * selectPeer, and the button is disabled while the model is busy.
 */
package com.valmelia.archiver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NearbyPeerItem(
    index: Int,
    items: List<ExchangePeer>,
    model: ExchangeModel,
) {
                // Throws if index falls outside items.
                val device = items[index]
                TextButton(
                    onClick = { model.selectPeer(device) },
                    enabled = !model.busy,
                ) {
                    Text(device.name)
                }
}
