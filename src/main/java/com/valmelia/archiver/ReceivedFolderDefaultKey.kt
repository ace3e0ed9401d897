package com.valmelia.archiver

/**
 * One shared callback that returns null for every item.
 */
private object ReceivedFolderDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        // The items have no content type of their own.
        return null
    }
}
