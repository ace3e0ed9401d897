/*
 * Wraps the model's decide as a callback that takes the accepted flag.
 */
package com.valmelia.archiver

internal fun decideAction(model: ExchangeModel): (Boolean) -> Unit = { accepted ->
    model.decide(accepted)
}
