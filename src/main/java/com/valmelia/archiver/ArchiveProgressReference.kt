package com.valmelia.archiver

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference to progress() on the given model.
 */
internal class ArchiveProgressReference(model: ArchiveModel) : FunctionReferenceImpl(0, model, ArchiveModel::class.java, "progress", "progress()Ljava/lang/Float;", 0), () -> Float? {
    override fun invoke(): Float? = (this.receiver as ArchiveModel).progress()
}
