package com.valmelia.archiver

/** A page of rows from [Archive.browse], with the total and ignored counts. */
internal data class BrowsePage(val rows: List<Member>, val total: Long, val ignored: Long)
