/*
 * Wraps the model's address change as a callback that takes the new address string.
 */
package com.valmelia.archiver

private fun changeAddressAction(model: ExchangeModel): (String) -> Unit = { address ->
    model.changeAddress(address)
}
