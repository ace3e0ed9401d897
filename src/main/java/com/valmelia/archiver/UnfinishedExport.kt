/*
 * Display failure carrying an archive message and its cause, adding nothing further.
 */
package com.valmelia.archiver

class UnfinishedExport(
    message: ArchiveMessage,
    cause: Exception
) : DisplayFailure(message, cause)
