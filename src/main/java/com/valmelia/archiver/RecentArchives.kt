/*
 * Keeps up to eight titled URI groups in shared preferences as JSON and mirrors them into Compose
 * state so the UI can observe them. Remembering a group first takes persistable read grants on its
 * URIs. Every save through set then releases the grants of URIs that no longer appear in any
 * group. The companion caches one instance built on the application context.
 */
package com.valmelia.archiver

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.runtime.mutableStateOf

import org.json.JSONArray
import org.json.JSONObject

class RecentArchives private constructor(context: Context) {
    private val resolver: ContentResolver = context.contentResolver
    private val preferences: SharedPreferences = context.getSharedPreferences("recent-archives", Context.MODE_PRIVATE)
    /**
     * restore runs during construction, so preferences must already be assigned above this line.
     */
    private val itemsState = mutableStateOf(restore())
    var items: List<RecentArchive>
        get() = itemsState.value
        private set(next) {
            itemsState.value = next
        }

    companion object {
        private var instance: RecentArchives? = null

        fun get(context: Context): RecentArchives = instance ?: RecentArchives(context.applicationContext).also {
            instance = it
        }
    }

    fun remember(title: String, uris: List<Uri>) {
        // URIs that already hold a persisted read grant are skipped, so they are not taken again.
        val allowed = resolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .mapTo(mutableSetOf()) { it.uri }
        val taken = mutableListOf<Uri>()
        for (uri in uris) {
            if (uri in allowed) continue
            // If any grant fails, the grants taken in this call are released and the stored list
            // stays unchanged.
            if (runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }.isSuccess) {
                taken += uri
            } else {
                taken.forEach(::release)
                return
            }
        }
        // The new group goes first and replaces any group with the same URI set in any order. For
        // example, adding [a, b] removes an older [b, a], and the list is then cut to eight.
        val next = RecentArchive(title, uris)
        set((listOf(next) + items.filterNot { it.uris.toSet() == uris.toSet() }).take(8))
    }

    fun clear() = set(emptyList())

    private fun set(next: List<RecentArchive>) {
        val keep = next.flatMapTo(mutableSetOf(), RecentArchive::uris)
        // These URIs belong only to removed groups. They are released after saving, so a URI still
        // shared with a kept group keeps its grant.
        val drop = items.flatMapTo(mutableSetOf(), RecentArchive::uris) - keep
        val value = JSONArray(next.map {
            JSONObject().put("title", it.title).put("uris", JSONArray(it.uris.map(Uri::toString)))
        })
        preferences.edit().putString("items", value.toString()).apply()
        items = next
        drop.forEach(::release)
    }

    private fun release(uri: Uri) {
        runCatching {
            resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun restore(): List<RecentArchive> = runCatching {
        // A missing key parses as an empty array. Any malformed entry makes the whole restore
        // return an empty list, and groups with no URIs are dropped.
        val items = JSONArray(preferences.getString("items", "[]"))
        List(minOf(items.length(), 8)) { index ->
            val item = items.getJSONObject(index)
            val uris = item.getJSONArray("uris")
            RecentArchive(item.getString("title"), List(uris.length()) { Uri.parse(uris.getString(it)) })
        }.filter { it.uris.isNotEmpty() }
    }.getOrDefault(emptyList())
}
