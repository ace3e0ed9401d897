/*
 * Lets the user pick the interface language from a dropdown in the top bar. The choices come from
 * the locale entries of the locales_config XML resource, with an empty tag first for the system
 * language. Each entry is labelled with the locale's name in that same locale, and picking one
 * hands its tag to InterfaceLanguage.select.
 */
package com.valmelia.archiver

import android.content.res.XmlResourceParser
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.util.Locale

/** The top bar's language picker: the system language, then every locale of locales_config by its own name. */
@Composable
internal fun InterfaceLanguageMenu() {
    var expanded by remember { mutableStateOf(false) }
    // Parsed once and kept while the menu stays composed.
    val tags = remember { localeTags() }
    Box {
        // The placeholder icon alone says nothing, so its word stands beside it.
        TextButton(onClick = { expanded = true }) {
            Icon(painterResource(R.drawable.ic_language), null)
            Text(uiString(R.string.interface_language), Modifier.padding(start = 8.dp))
        }
        // The empty tag added first stands for the system language. Every other tag is named in
        // its own language, so "fr" is labelled "français".
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            (listOf("") + tags).forEach { tag ->
                DropdownMenuItem(
                    text = {
                        Text(
                            if (tag.isEmpty()) uiString(R.string.system_language)
                            else Locale.forLanguageTag(tag).let { it.getDisplayName(it) },
                        )
                    },
                    onClick = {
                        expanded = false
                        InterfaceLanguage.select(tag)
                    },
                )
            }
        }
    }
}

/**
 * Walks the XML events and collects the android:name attribute of each locale element in document
 * order. Elements without the attribute are skipped. With no locale elements the list is empty and
 * the menu offers only the system language.
 */
private fun localeTags(): List<String> {
    val parser = InterfaceLanguage.context.resources.getXml(R.xml.locales_config)
    val tags = mutableListOf<String>()
    try {
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            if (parser.eventType == XmlResourceParser.START_TAG && parser.name == "locale") {
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name")?.let(tags::add)
            }
        }
    } finally {
        // Closed in finally, so a parse exception does not leave the parser open.
        parser.close()
    }
    return tags
}
