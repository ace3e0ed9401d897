package com.valmelia.archiver

/**
 * Bound zero-argument reference to progress() on the given model.
 */
internal class ArchiveProgressReference(private val receiver: Any) : () -> Float? {
    override fun invoke(): Float? = (this.receiver as ArchiveModel).progress()
}
