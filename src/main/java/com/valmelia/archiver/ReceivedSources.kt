package com.valmelia.archiver

import java.io.File
import mobilebind.Mobilebind
import org.json.JSONArray

/** The archive sources of a received file; none for types viewed directly, unless [forced]. */
internal suspend fun receivedSources(file: File, forced: Boolean): List<File> {
    val mime = CreateFormat.mimeFor(file.name)
    val visible =
        mime.startsWith("image/") || mime.startsWith("audio/") || mime.startsWith("video/") ||
            mime.startsWith("text/") || mime == "application/pdf"
    // Viewable types (image, audio, video, text, PDF) skip the native lookup unless forced.
    if (!forced && visible) return emptyList()
    val paths = JSONArray(Mobilebind.receivedArchiveSources(file.path, forced))
    // Each JSON array entry is a path string; an empty array gives an empty list.
    return List(paths.length()) { File(paths.getString(it)) }
}
