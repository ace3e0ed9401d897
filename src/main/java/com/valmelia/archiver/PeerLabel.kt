/*
 * Shows a peer as its name and its address, joined by a middle dot.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.PeerLabel(peer: ExchangePeer) {
    Text(peer.name + " · " + peer.address)
}
