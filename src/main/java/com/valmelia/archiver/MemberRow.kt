/*
 * Draws archive entries as list rows: a highlighted row with an optional checkbox, an icon, the
 * name and a size line. Every tap goes to a single action callback. MemberIcon supplies square or
 * round placeholder art by directory flag.
 */
package com.valmelia.archiver

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** One archive entry: its icon, name and size; a tap runs [action]. */
@Composable
internal fun MemberRow(
    member: Member,
    selected: Boolean,
    enabled: Boolean,
    selectionMode: Boolean,
    query: Boolean,
    modifier: Modifier,
    action: () -> Unit,
) {
    // A selected row gets the secondary container colour; any other row stays transparent.
    Surface(
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
        modifier = modifier.fillMaxWidth(),
    ) {
        // When enabled is false the whole row ignores taps.
        Row(
            Modifier.clickable(enabled = enabled, onClick = action).padding(vertical = 10.dp, horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // onCheckedChange is null, so the checkbox only shows the state and taps reach the
            // row's action. It is greyed out for files that are not extractable, even when the row
            // is enabled.
            if (selectionMode) Checkbox(checked = selected, onCheckedChange = null, enabled = enabled && (member.directory || member.extractable))
            // memberIconContent returns a composable, which is invoked here at once.
            memberIconContent(member)()
            Column(Modifier.weight(1f)) {
                // Search results can share a name, so they get a second line before the ellipsis.
                Text(member.name, maxLines = if (query) 2 else 1, overflow = TextOverflow.Ellipsis)
                // Folders show a label instead of a byte count; files are formatted for the
                // interface language's context.
                val size = if (member.directory) uiString(R.string.folder) else Formatter.formatFileSize(InterfaceLanguage.context, member.size)
                // An encrypted file of 2 MB reads as its size, a middle dot, then the password
                // notice.
                Text(
                    if (member.encrypted) size + " · " + uiString(R.string.password_protected) else size,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Placeholder art: a square for a folder, a circle for a file. */
@Composable
internal fun MemberIcon(directory: Boolean) {
    // Folders get a 4 dp rounded square in the primary colour; files get a circle in the muted
    // variant colour.
    Box(
        Modifier.size(24.dp).background(
            if (directory) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            if (directory) RoundedCornerShape(4.dp) else CircleShape,
        ),
    )
}
