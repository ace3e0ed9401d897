/*
 * Exposes a lambda that maps any peer to a null key.
 */
package com.valmelia.archiver

private val NetworkExchangeNullKey: (ExchangePeer) -> Any? get() = {
                    null
                }
