/*
 * Wraps the model's loadMore call as a reusable click handler.
 */
package com.valmelia.archiver

internal class LoadMoreReference(private val model: ArchiveModel) : () -> Unit {
    override fun invoke() {
        model.loadMore()
    }
}
