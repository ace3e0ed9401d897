/*
 * Asks the engine whether a relay pass is present.
 */
package com.valmelia.archiver

internal class RelayPassCheck(
    private val model: ExchangeModel,
) {
    suspend fun hasRelayPass(): Boolean =
        model.engine.hasRelayPass()
}
