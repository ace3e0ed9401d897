/*
 * Asks the engine to remove one received item by its name.
 */
package com.valmelia.archiver

internal class ReceivedRemoval(
    private val model: ExchangeModel,
    private val item: ReceivedFile,
) {
    suspend fun remove() {
        model.engine.removeReceived(item.name)
    }
}
