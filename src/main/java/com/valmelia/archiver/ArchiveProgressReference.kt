/*
 * Presents the model's progress value, possibly null, as a function object.
 */
package com.valmelia.archiver

internal class ArchiveProgressReference(private val model: ArchiveModel) : () -> Float? {
    override fun invoke(): Float? = model.progress()
}
