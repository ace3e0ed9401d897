/*
 * Maps a list index to the content type of that received file.
 */
package com.valmelia.archiver

class ContentTypeMapper(private val contentType: (ReceivedFile) -> Any?, private val items: List<ReceivedFile>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
