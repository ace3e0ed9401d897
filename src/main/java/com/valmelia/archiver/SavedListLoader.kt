/*
 * Loads the saved peers and the received inbox from the engine and returns both as one pair.
 */
package com.valmelia.archiver

internal class SavedListLoader(
    private val model: ExchangeModel,
) {
    suspend fun load(): Pair<List<ExchangePeer>, List<ReceivedFile>> {
        val peers = model.engine.devices().let(model::peers)
        // Each inbox row becomes a ReceivedFile built from its name, path and directory fields.
        val received = model.engine.inbox().let { values ->
            model.rows(values) { item ->
                ReceivedFile(
                    name = item.getString("name"),
                    path = item.getString("path"),
                    directory = item.getBoolean("directory"),
                )
            }
        }
        return peers to received
    }
}
