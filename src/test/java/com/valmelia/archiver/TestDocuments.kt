package com.valmelia.archiver

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import org.robolectric.Robolectric
import java.io.File

/**
 * Stand-in for the phone's document storage (tests only): documents are the files below [root],
 * a document's id is its path below it.
 */
class TestDocuments : DocumentsProvider() {
    companion object {
        const val AUTHORITY = "com.valmelia.test.documents"
        lateinit var root: File

        fun install(folder: File) {
            root = folder.apply { mkdirs() }
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
            Robolectric.buildContentProvider(TestDocuments::class.java).create(info)
        }

        /** Puts [bytes] into storage as [name] and gives its document URI. */
        fun put(name: String, bytes: ByteArray): Uri {
            File(root, name).apply { parentFile?.mkdirs() }.writeBytes(bytes)
            return uri(name)
        }

        fun uri(name: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, name)

        /** A folder in storage, as a tree URI like the folder picker gives. */
        fun tree(name: String): Uri {
            File(root, name).mkdirs()
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, name)
        }

        fun file(id: String) = File(root, id)
    }

    private val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)

    override fun onCreate() = true

    // Robolectric's resolver calls the older query form, which DocumentsProvider leaves unsupported.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?, cancellationSignal: CancellationSignal?): Cursor? =
        query(uri, projection, null as Bundle?, cancellationSignal)

    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf("root_id"))

    private fun row(cursor: MatrixCursor, id: String) {
        val file = file(id)
        val values = mapOf(
            Document.COLUMN_DOCUMENT_ID to id,
            Document.COLUMN_DISPLAY_NAME to file.name,
            Document.COLUMN_SIZE to file.length(),
            Document.COLUMN_MIME_TYPE to if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
            Document.COLUMN_FLAGS to (Document.FLAG_SUPPORTS_DELETE or Document.FLAG_DIR_SUPPORTS_CREATE),
        )
        cursor.addRow(cursor.columnNames.map { values[it] })
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: columns).also { row(it, documentId) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: columns).also { cursor ->
            file(parentDocumentId).list()?.sorted()?.forEach { row(cursor, "$parentDocumentId/$it") }
        }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val id = "$parentDocumentId/$displayName"
        if (mimeType == Document.MIME_TYPE_DIR) file(id).mkdirs() else file(id).createNewFile()
        return id
    }

    override fun deleteDocument(documentId: String) {
        file(documentId).deleteRecursively()
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")
}
