package com.valmelia.archiver

/**
 * Bound to this model instance; separate from the local cancel.
 */
private fun cancelNetworkAction(model: ExchangeModel): () -> Unit = model::cancelNetwork
