/*
 * Turns the model's local cancel into a no-argument callback for buttons.
 */
package com.valmelia.archiver

internal fun cancelLocalAction(model: ExchangeModel): () -> Unit = model::cancelLocal
