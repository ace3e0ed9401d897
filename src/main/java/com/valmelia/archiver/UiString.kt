package com.valmelia.archiver

import android.content.ContextWrapper
import android.content.res.Resources
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/** A string in the interface language the user picked, formatted with [args] when there are any. */
fun uiString(id: Int, vararg args: Any): String =
    if (args.isEmpty()) InterfaceLanguage.context.getString(id) else InterfaceLanguage.context.getString(id, *args)

/**
 * Sets the activity's content in the interface language: stringResource reads the same resources
 * as uiString, and both follow a new choice at once.
 */
fun ComponentActivity.setLocalizedContent(content: @Composable () -> Unit) {
    InterfaceLanguage.initialize(application)
    setContent {
        val localized = InterfaceLanguage.context
        // The activity stays the base, so launching activities still works from this context.
        val context = remember(localized) {
            object : ContextWrapper(this) {
                override fun getResources(): Resources = localized.resources
            }
        }
        CompositionLocalProvider(
            LocalContext provides context,
            LocalConfiguration provides localized.resources.configuration,
            content = content,
        )
    }
}
