/*
 * Holds the interface language the user picked and a Context whose resources use it, kept in
 * Compose state so readers recompose when it changes. initialize must run first: until refresh has
 * stored a selection, tag and context throw. On API 33 and later the choice lives in the system
 * per-app locale setting, and on older versions in the "interface" preferences file. select saves
 * a new tag and then calls refresh, which rebuilds the context and refreshes the foreground
 * service's channel.
 */
package com.valmelia.archiver

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object InterfaceLanguage {
    private lateinit var application: Application
    private var selection by mutableStateOf<Selection?>(null)

    val tag: String get() = selection!!.tag
    val context: Context get() = selection!!.context

    fun initialize(app: Application) {
        application = app
        refresh()
    }

    fun refresh() {
        val preferences = application.getSharedPreferences("interface", Context.MODE_PRIVATE)
        val locales: LocaleList
        val tag = if (Build.VERSION.SDK_INT >= 33) {
            val manager = application.getSystemService(LocaleManager::class.java)
            // Move a language stored in preferences over to the per-app locale setting
            if (preferences.contains("language")) {
                val legacy = preferences.getString("language", "").orEmpty()
                // A per-app locale that is already set wins over the stored value. The key is
                // removed in every case, so this move happens only once.
                if (manager.applicationLocales.isEmpty() && legacy.isNotEmpty()) manager.applicationLocales = LocaleList.forLanguageTags(legacy)
                preferences.edit().remove("language").apply()
            }
            val current = manager.applicationLocales.toLanguageTags()
            // An empty per-app list means follow the device, so the system locales are used and
            // the tag is empty.
            locales = if (manager.applicationLocales.isEmpty()) manager.systemLocales else manager.applicationLocales
            current
        } else {
            val current = preferences.getString("language", "").orEmpty()
            // An empty stored tag means follow the locales of the application's current
            // configuration.
            locales = if (current.isEmpty()) application.resources.configuration.locales else LocaleList.forLanguageTags(current)
            current
        }
        // The configuration is copied, so the application's own configuration stays unchanged.
        val configuration = Configuration(application.resources.configuration)
        configuration.setLocales(locales)
        selection = Selection(tag, application.createConfigurationContext(configuration))
        ZipForegroundService.refreshExistingChannel(application)
    }

    fun select(tag: String) {
        // Choosing the current tag again changes nothing: storage is not rewritten and the context
        // is not rebuilt.
        if (tag == this.tag) return
        if (Build.VERSION.SDK_INT >= 33) {
            application.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags(tag)
        } else {
            application.getSharedPreferences("interface", Context.MODE_PRIVATE).edit().putString("language", tag).apply()
        }
        refresh()
    }

    private data class Selection(val tag: String, val context: Context)
}
