/*
 * Serves the files under a temporary folder as documents through a ContentProvider, where a
 * document's id is its path below that folder. install registers one provider under AUTHORITY and
 * resets the shared state. put and tree then create files or folders and return the document or
 * tree URIs the app is handed. The app's DocumentsContract calls come back as query, openFile and
 * call, which all map a URI to a File through id and file. root and gate live in the companion, so
 * every instance and helper shares them across a test.
 */
package com.valmelia.archiver

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Stand-in for the phone's document storage (tests only): documents are the files below [root],
 * a document's id is its path below it. It answers the queries, opens and calls that
 * DocumentsContract makes.
 */
class TestDocuments : ContentProvider() {
    /**
     * root is lateinit, so install must run before put, tree, file or any provider call, or
     * reading it throws.
     */
    companion object {
        const val AUTHORITY = "com.valmelia.test.documents"
        lateinit var root: File

        /** While set, every read waits until it opens, as a slow provider's would. */
        var gate: CountDownLatch? = null

        /**
         * Each call replaces root and clears gate, so a latch left over from an earlier test
         * cannot block this one's reads.
         */
        fun install(folder: File) {
            root = folder.apply { mkdirs() }
            gate = null
            Robolectric.buildContentProvider(TestDocuments::class.java).create(ProviderInfo().apply { authority = AUTHORITY })
        }

        /** Puts [bytes] into storage as [name] and gives its document URI. */
        fun put(name: String, bytes: ByteArray): Uri {
            // The name may contain slashes, so missing parent folders are made first. An existing
            // file of that name is overwritten.
            File(root, name).apply { parentFile?.mkdirs() }.writeBytes(bytes)
            return DocumentsContract.buildDocumentUri(AUTHORITY, name)
        }

        /** A folder in storage, as a tree URI like the folder picker gives. */
        fun tree(name: String): Uri {
            File(root, name).mkdirs()
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, name)
        }

        fun file(id: String) = File(root, id)

        /**
         * The id is the path segment after "document". Uri decodes segments, so a document URI
         * built for "out/a.txt" gives back "out/a.txt", and a children URI ending in
         * document/out/children gives "out".
         */
        private fun id(uri: Uri) = uri.pathSegments.let { it[it.indexOf("document") + 1] }
    }

    override fun onCreate() = true

    /**
     * Only the columns the cursor was built with are filled, in its order. A requested column
     * missing from the map gets null.
     */
    private fun row(cursor: MatrixCursor, id: String) {
        val file = file(id)
        val values = mapOf(
            Document.COLUMN_DOCUMENT_ID to id,
            Document.COLUMN_DISPLAY_NAME to file.name,
            Document.COLUMN_SIZE to file.length(),
            Document.COLUMN_MIME_TYPE to getType(id),
        )
        cursor.addRow(cursor.columnNames.map { values[it] })
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // With no projection, rows carry only id, name and size, with no MIME type.
        val cursor = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE))
        val id = id(uri)
        // For a children query, entries are sorted by name and their ids are joined to the
        // parent's: folder "out" holding b and a gives rows "out/a" then "out/b". list() is null
        // for a non-folder, which leaves the cursor empty.
        if (uri.lastPathSegment == "children") file(id).list()?.sorted()?.forEach { row(cursor, "$id/$it") } else row(cursor, id)
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // With a gate set, this blocks the opening thread until the test counts it down. Without
        // one, it returns at once.
        gate?.await()
        return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Only create and delete are handled, and the target URI comes from the "uri" extra. Any other
     * method gets an empty bundle.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        @Suppress("DEPRECATION") val target = extras!!.getParcelable<Uri>("uri")!!
        val id = id(target)
        val result = Bundle()
        if (method == "android:createDocument") {
            // The child id is the parent id plus the display name, with no renaming. If the name
            // already exists, mkdirs or createNewFile leaves it as it is and the same URI comes
            // back.
            val child = "$id/${extras.getString(Document.COLUMN_DISPLAY_NAME)}"
            if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) file(child).mkdirs() else file(child).createNewFile()
            // The returned URI is built under the target's tree, so it keeps the tree part of the
            // URI it was created from.
            result.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(target, child))
        } else if (method == "android:deleteDocument") {
            // deleteRecursively removes a folder together with everything in it.
            file(id).deleteRecursively()
        }
        return result
    }

    /**
     * Only two MIME types are ever reported: the directory type for folders and octet-stream for
     * any file, whatever its extension.
     */
    private fun getType(id: String) = if (file(id).isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"

    override fun getType(uri: Uri) = getType(id(uri))

    /**
     * Plain provider writes do nothing here: insert gives null, and delete and update report zero
     * rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
