/*
 * Builds a callback that selects the given peer on the model, in exactly the same way as
 * selectPeerAction.
 */
package com.valmelia.archiver

private fun selectPeerFromListAction(
    model: ExchangeModel,
    peer: ExchangePeer,
): () -> Unit = {
    model.selectPeer(peer)
}
