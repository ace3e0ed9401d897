package com.valmelia.archiver

import java.io.IOException

/** A failure with content that is safe and useful to show directly to the user. */
open class DisplayFailure(
    val description: ArchiveMessage,
    cause: Throwable? = null,
) : IOException(description.render(), cause)
