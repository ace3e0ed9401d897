/*
 * Draws one known peer as a pull button and a Forget button, or as a plain name when the peer has
 * no address and is not remote. Pull selects the peer on the ExchangeModel. Forget only stores the
 * peer in forgetPeerState and does not forget it here.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row for one peer. Every button in it is disabled while model.busy.
 */
@Composable
internal fun LazyItemScope.KnownPeerItem(
    index: Int,
    items: List<ExchangePeer>,
    model: ExchangeModel,
    forgetPeerState: MutableState<ExchangePeer?>,
) {
                // index must lie within items, or this read throws.
                val device = items[index]
                Column(
                    modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                ) {
                    // Paired peers without an address that are not remote have nothing to pull from.
                    if (device.address.isBlank() && !device.remote) {
                        Text(device.name, style = MaterialTheme.typography.titleMedium)
                    } else {
                        TextButton(
                            onClick = { model.selectPeer(device) },
                            enabled = !model.busy,
                        ) {
                            Text("Sync (pull): " + device.name)
                        }
                    }
                    // Sets the shared state to this peer; the pane that reads forgetPeerState
                    // decides what happens next.
                    TextButton(
                        onClick = { forgetPeerState.value = device },
                        enabled = !model.busy,
                    ) {
                        Text("Forget", color = MaterialTheme.colorScheme.error)
                    }
                }
}
