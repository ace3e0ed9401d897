/*
 * Exposes the model's progress as a callback, and a null result passes through unchanged.
 */
package com.valmelia.archiver

internal fun progressAction(model: ExchangeModel): () -> Float? = {
    model.progress()
}
