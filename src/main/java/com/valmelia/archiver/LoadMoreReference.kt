package com.valmelia.archiver

/**
 * Bound zero-argument reference to loadMore() on the given model.
 */
internal class LoadMoreReference(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as ArchiveModel).loadMore()
    }
}
