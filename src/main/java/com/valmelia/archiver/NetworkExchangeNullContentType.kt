/*
 * Exposes a lambda that accepts any value and always returns null as content type.
 */
package com.valmelia.archiver

private val NetworkExchangeNullContentType: (Any) -> Any? get() = {
    null
}
