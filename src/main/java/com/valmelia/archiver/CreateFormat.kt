/*
 * Lists the archive output formats that the core library reports and maps filenames to MIME types
 * for new documents. The format list is parsed once from the JSON that the core returns, and each
 * entry keeps its id, label, extension and capability flags.
 */
package com.valmelia.archiver

import android.webkit.MimeTypeMap
import mobilebind.Mobilebind
import org.json.JSONArray

data class CreateFormat(val id: String, val label: String, val ext: String,
                        val password: Boolean, val hideNames: Boolean, val single: Boolean) {
    companion object {
        /** The output formats reported by the core. */
        val all: List<CreateFormat> by lazy {
            // Parsed on first access. A missing key or a wrongly typed flag makes the JSON getters
            // throw from that access.
            val array = JSONArray(Mobilebind.createFormats())
            (0 until array.length()).map { index ->
                val format = array.getJSONObject(index)
                CreateFormat(
                    id = format.getString("id"),
                    label = format.getString("label"),
                    ext = format.getString("ext"),
                    password = format.getBoolean("password"),
                    hideNames = format.getBoolean("hideNames"),
                    single = format.getBoolean("single"))
            }
        }

        /**
         * Only the text after the last dot counts, lowercased, so "Backup.ZIP" gives
         * application/zip. Unknown or missing extensions go to the platform lookup and then to
         * application/octet-stream.
         */
        fun mimeFor(filename: String?): String = when (filename?.substringAfterLast('.', "")?.lowercase()) {
            "7z" -> "application/x-7z-compressed"
            "zip" -> "application/zip"
            "rar" -> "application/vnd.rar"
            else -> MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(filename?.substringAfterLast('.', "")?.lowercase())
                ?: "application/octet-stream"
        }
    }
}
