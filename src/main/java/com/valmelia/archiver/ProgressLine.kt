/*
 * Supplies small text pieces for the archive and exchange screens. ProgressLine polls a progress
 * lambda and shows a determinate bar, or an indeterminate one while the lambda returns null.
 * Message and SectionLabel style single lines of text.
 */
package com.valmelia.archiver

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** The running stage, its progress (polled, null while unknown) and a cancel button. */
@Composable
internal fun ProgressLine(
    stage: ArchiveMessage,
    cancelling: Boolean,
    canCancel: Boolean,
    progress: () -> Float?,
    onCancel: () -> Unit,
) {
    // Starts from one immediate read, then polls four times a second until the line leaves
    // composition. A new progress lambda restarts the loop.
    val fraction by produceState(progress(), progress) {
        while (true) {
            value = progress()
            delay(250)
        }
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(
            if (cancelling) uiString(R.string.cancelling) else stage.render(),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        // Copied to a local, so the null check can narrow the delegated value.
        val known = fraction
        if (known == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(progress = { known }, modifier = Modifier.fillMaxWidth())
        }
        // Cancel is offered only when the operation allows it and no cancel is already under way.
        if (canCancel && !cancelling) TextButton(onClick = onCancel) { Text(uiString(R.string.cancel)) }
    }
}

/** A notice, or an error in the error colour. */
@Composable
internal fun Message(text: ArchiveMessage, error: Boolean) {
    // Announced politely by accessibility services whenever the text changes.
    Text(
        text.render(),
        Modifier.padding(vertical = 4.dp).semantics { liveRegion = LiveRegionMode.Polite },
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
    )
}

/** Heading of one list section on the exchange screen. */
@Composable
internal fun SectionLabel(text: String) {
    // The 8 dp top padding separates each section from the list above it.
    Text(text, Modifier.fillMaxWidth().padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
}
