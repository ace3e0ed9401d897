/*
 * Builds a callback that puts the given peer into the forgetPeer state holder.
 */
package com.valmelia.archiver

import androidx.compose.runtime.MutableState

private fun forgetPeerAction(
    peer: ExchangePeer,
    forgetPeer: MutableState<ExchangePeer?>,
): () -> Unit = {
    forgetPeer.value = peer
}
