/*
 * Maps a list index to the key computed for the item there.
 */
package com.valmelia.archiver

private class ReceivedFolderKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
