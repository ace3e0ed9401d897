package com.valmelia.archiver

/**
 * Bound zero-argument reference to cancel() on the given model.
 */
internal class ArchiveCancelReference(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as ArchiveModel).cancel()
    }
}
