package com.valmelia.archiver

/**
 * Maps a list index to that item's key; the index must be in range.
 */
class ItemKeyMapper2(private val key: (ReceivedFile) -> Any, private val items: List<ReceivedFile>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
