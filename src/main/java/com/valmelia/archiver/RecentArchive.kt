/*
 * Value pairing a display title with the list of URIs it refers to.
 */
package com.valmelia.archiver

import android.net.Uri

data class RecentArchive(val title: String, val uris: List<Uri>)
