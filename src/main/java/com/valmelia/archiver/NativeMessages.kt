package com.valmelia.archiver

import android.content.res.Configuration
import java.util.Locale

/**
 * Maps the engine's Russian messages back to the catalog resources
 * [R.array.native_messages]. The catalog is read in the ru locale; strings with `%1$s`
 * become regular expressions, the rest are compared whole.
 */
internal class NativeMessages {

    private val exact = mutableMapOf<String, Int>()
    private val templates = mutableListOf<Pair<Regex, Int>>()

    init {
        // The engine's messages arrive in Russian, so the catalog is read in the ru locale.
        val source = InterfaceLanguage.context
        val russian = Configuration(source.resources.configuration).apply {
            setLocale(Locale.forLanguageTag("ru"))
        }.let { source.createConfigurationContext(it) }
        val catalog = russian.resources.obtainTypedArray(R.array.native_messages)
        try {
            for (i in 0 until catalog.length()) {
                val resId = catalog.getResourceId(i, 0)
                val text = russian.getString(resId)
                // Exactly one %1$s yields a template; zero or several placeholders fall back to
                // whole-string matching. For "A %1$s B", the text "A x B" yields argument "x".
                val parts = text.split("%1\$s")
                if (parts.size == 2) {
                    val pattern = Regex(
                        Regex.escape(parts.first()) + "(.+)" + Regex.escape(parts.last()))
                    templates += pattern to resId
                } else {
                    // If two catalog strings have the same text, the later resource id wins.
                    exact[text] = resId
                }
            }
        } finally {
            // Released even if a lookup throws.
            catalog.recycle()
        }
    }

    /** A catalog message, or else the raw text ([ArchiveMessage.Detail]). */
    fun resolve(text: String): ArchiveMessage {
        exact[text]?.let { return msg(it) }
        // Templates are tried in catalog order; the first full match wins, and its argument must
        // be non-empty.
        for ((pattern, resId) in templates) {
            val match = pattern.matchEntire(text) ?: continue
            return msg(resId, match.groupValues[1])
        }
        return ArchiveMessage.Detail(text)
    }
}
