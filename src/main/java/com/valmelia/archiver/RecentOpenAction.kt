/*
 * Handles a tap on a recent archive: it hides the recents list, calls focus, then asks the model
 * to open that archive's uris.
 */
package com.valmelia.archiver

import androidx.compose.runtime.MutableState

internal class RecentOpenAction(
    private val focus: () -> Unit,
    private val model: ArchiveModel,
    private val recent: RecentArchive,
    private val showRecents: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRecents.value = false
        focus()
        model.open(recent.uris)
    }
}
