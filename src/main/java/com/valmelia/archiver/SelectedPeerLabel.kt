/*
 * Shows a peer's name, wrapped in the selected-peer string when that peer is the model's current
 * selection.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SelectedPeerLabel(
    model: ExchangeModel,
    peer: ExchangePeer,
) {
    // The match is made by id, not by object identity.
    val selected = model.selectedPeer?.id == peer.id
    val label = if (selected) uiString(R.string.selected_peer, peer.name) else peer.name
    Text(label)
}
