/*
 * Maps a list index to its item's content type by applying contentType to items[index].
 */
package com.valmelia.archiver

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
