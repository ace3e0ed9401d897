/*
 * Turns the model's network cancel into a no-argument callback for buttons.
 */
package com.valmelia.archiver

internal fun cancelNetworkAction(model: ExchangeModel): () -> Unit = model::cancelNetwork
