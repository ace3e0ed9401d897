/*
 * Asks the engine to forget a peer, identified only by id.
 */
package com.valmelia.archiver

suspend fun ExchangeModel.forgetPeer(peer: ExchangePeer) {
    engine.forget(peer.id)
}
