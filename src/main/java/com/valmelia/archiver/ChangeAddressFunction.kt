/*
 * Wraps model.changeAddress as a function value that takes an address string.
 */
package com.valmelia.archiver

private class ChangeAddressFunction(
    private val model: ExchangeModel
) : (String) -> Unit {
    override fun invoke(address: String) {
        model.changeAddress(address)
    }
}
