/*
 * Returns null for every item, and fits the contentType parameter of ItemContentTypeLookup.
 */
package com.valmelia.archiver

internal object ItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
