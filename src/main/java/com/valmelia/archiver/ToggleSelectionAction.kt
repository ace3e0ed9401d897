/*
 * Callable that forwards each invocation to the model's toggleSelection call.
 */
package com.valmelia.archiver

private class ToggleSelectionAction(private val model: ArchiveModel) : () -> Unit {
  override fun invoke() {
    model.toggleSelection()
  }
}
