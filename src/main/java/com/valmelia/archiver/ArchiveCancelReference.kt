package com.valmelia.archiver

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to cancel() on the given model.
 */
internal class ArchiveCancelReference(model: ArchiveModel) : FunctionReferenceImpl(0, model, ArchiveModel::class.java, "cancel", "cancel()V", 0), () -> Unit {
    override fun invoke() {
        (this.receiver as ArchiveModel).cancel()
    }
}
