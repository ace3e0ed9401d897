/*
 * Callable that forwards each invocation to the model's parentFolder call.
 */
package com.valmelia.archiver

private class ParentFolderAction(private val model: ArchiveModel) : () -> Unit {
  override fun invoke() {
    model.parentFolder()
  }
}
