/*
 * Forwards a call as a no-argument function to the model's cancel.
 */
package com.valmelia.archiver

internal class ArchiveCancelReference(private val model: ArchiveModel) : () -> Unit {
    override fun invoke() {
        model.cancel()
    }
}
