/*
 * Wraps selecting the given peer on the model as a no-argument callback.
 */
package com.valmelia.archiver

private fun selectPeerAction(
    model: ExchangeModel,
    peer: ExchangePeer,
): () -> Unit = {
    model.selectPeer(peer)
}
