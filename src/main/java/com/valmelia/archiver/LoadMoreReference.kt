package com.valmelia.archiver

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to loadMore() on the given model.
 */
internal class LoadMoreReference(model: ArchiveModel) : FunctionReferenceImpl(0, model, ArchiveModel::class.java, "loadMore", "loadMore()V", 0), () -> Unit {
    override fun invoke() {
        (this.receiver as ArchiveModel).loadMore()
    }
}
