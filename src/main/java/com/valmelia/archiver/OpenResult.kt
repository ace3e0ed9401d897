/*
 * Opens a finished file in another app. It wraps the file in a FileProvider content Uri, guesses
 * its MIME type from the name, and grants read access through the view intent; when no app can
 * take it, a short toast appears instead.
 */
package com.valmelia.archiver

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/** Hands [file] to another app through the FileProvider, in a chooser when [chooser] is set. */
internal fun openResult(context: Context, file: File, chooser: Boolean) {
    // The authority is the package name plus ".files" and must match the provider declared for the
    // app. FileProvider throws for a file outside its configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val view = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, CreateFormat.mimeFor(file.name))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        // With chooser set, the user picks the app each time instead of the default viewer opening
        // directly.
        context.startActivity(if (chooser) Intent.createChooser(view, uiString(R.string.open_file)) else view)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, uiString(R.string.no_viewer), Toast.LENGTH_SHORT).show()
    }
}
