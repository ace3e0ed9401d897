/*
 * Immutable snapshot of the create screen, holding the inputs, any result file, the current
 * stage, and pending messages.
 */
package com.valmelia.archiver

import android.net.Uri
import java.io.File

data class ZipScreen(
    val inputs: List<Uri> = emptyList(),
    val ready: File? = null,
    val pickDestination: Boolean = false,
    val stage: ArchiveMessage? = null,
    val loading: Boolean = true,
    val cancelling: Boolean = false,
    val status: ArchiveMessage? = null,
    val error: ArchiveMessage? = null,
)
