package com.valmelia.archiver

import mobilebind.Archive
import mobilebind.Operation
import org.json.JSONObject

/** One [Archive.browse] page, decoded. */
internal fun Archive.browsePage(folder: Long, query: String, offset: Long, operation: Operation): BrowsePage {
    val result = browse(folder, query, offset, 150L, operation)
    val node = JSONObject(result)
    val array = node.getJSONArray("rows")
    // A missing key or a value of the wrong type in any row throws JSONException, so one malformed
    // row fails the whole page.
    val rows = (0 until array.length()).map { index ->
        val row = array.getJSONObject(index)
        Member(
            id = row.getLong("id"),
            name = row.getString("name"),
            size = row.getLong("size"),
            isDirectory = row.getBoolean("directory"),
            encrypted = row.getBoolean("encrypted"),
            extractable = row.getBoolean("extractable"),
        )
    }
    return BrowsePage(rows, node.getLong("total"), node.getLong("ignored"))
}
