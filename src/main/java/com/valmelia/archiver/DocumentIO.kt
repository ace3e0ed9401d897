/*
 * Copies local files into Storage Access Framework documents, reporting progress to an Operation
 * and stopping when it is cancelled. transferTo does the chunked copy for both writers. On any
 * failure, writeNewDocument and writeNewTree delete what they created. They throw UnfinishedExport
 * if that deletion fails, Aborted if it succeeded after a cancellation, and a DisplayFailure
 * otherwise.
 */
package com.valmelia.archiver

import android.content.ContentResolver
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import mobilebind.Operation

/**
 * Returns the display name and size. It falls back to the default archive name and -1 when the
 * query gives null, no row, a missing column, a blank name or a null size.
 */
fun ContentResolver.documentInfo(
    uri: Uri,
    cancellation: CancellationSignal? = null,
): Pair<String, Long> = query(
    uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null, cancellation
)?.use { cursor ->
    if (!cursor.moveToFirst()) return@use null
    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
    val name = nameIndex.takeIf { it >= 0 }?.let(cursor::getString)?.ifBlank { null } ?: uiString(R.string.default_archive_name)
    val size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else -1L
    name to size
} ?: (uiString(R.string.default_archive_name) to -1L)

fun InputStream.transferTo(
    out: OutputStream,
    operation: Operation,
    total: Long,
    limit: Long = Long.MAX_VALUE,
    offset: Long = 0L,
    limitMessage: ArchiveMessage = msg(R.string.archive_size_limit),
): Long {
    // The buffer is 256 KiB, and progress is reported every 1 MiB, so once every fourth full read.
    val buffer = ByteArray(256 * 1024)
    var copied = 0L
    var reported = 0L
    operation.reportBytes(offset, total)
    while (true) {
        if (operation.cancelled()) throw Aborted()
        val read = read(buffer)
        if (read < 0) break
        copied += read
        // The limit is checked before writing, so the chunk that crosses it is never written. The
        // returned count covers this stream only and excludes the offset.
        if (copied > limit) throw DisplayFailure(limitMessage)
        out.write(buffer, 0, read)
        // For example, with an offset of 3 MiB, reports read 3, 4, 5 MiB and so on. The last
        // partial mebibyte is not reported.
        if (copied - reported >= 1024 * 1024L) {
            reported = copied
            operation.reportBytes(offset + copied, total)
        }
    }
    return copied
}

fun ContentResolver.writeNewDocument(file: File, uri: Uri, operation: Operation) {
    try {
        // "wt" truncates the target. A null stream becomes a DisplayFailure, which the catch below
        // turns into the generic save failure.
        openOutputStream(uri, "wt")?.use { output ->
            file.inputStream().use { input -> input.transferTo(output, operation, file.length()) }
        } ?: throw DisplayFailure(msg(R.string.provider_destination_failed))
    } catch (error: Exception) {
        // Deletion is tried for every failure. If it throws or returns false, the partial-file
        // warning takes priority over cancellation.
        val removed = runCatching { DocumentsContract.deleteDocument(this, uri) }.getOrDefault(false)
        if (!removed) throw UnfinishedExport(msg(R.string.partial_file_warning), error)
        if (operation.cancelled()) throw Aborted()
        throw DisplayFailure(msg(R.string.save_failed), error)
    }
}

fun ContentResolver.writeNewTree(
    source: File,
    tree: Uri,
    operation: Operation,
): String {
    // Both URIs come from the tree's root document. The new folder is created under it, and its
    // children give the names already in use.
    val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    val used = query(childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            buildSet<String> {
                // Names are lowercased so that collisions are checked without regard to case.
                while (cursor.moveToNext()) cursor.getString(0)?.let { add(it.lowercase()) }
            }
        } ?: throw DisplayFailure(msg(R.string.provider_folder_listing_failed))
    var name = source.name
    var ordinal = 2
    // If "photos" and "Photos (2)" both exist, the result is "photos (3)".
    while (name.lowercase() in used) name = "${source.name} ($ordinal)".also { ordinal += 1 }
    val root = DocumentsContract.createDocument(this, parent, DocumentsContract.Document.MIME_TYPE_DIR, name)
        ?: throw DisplayFailure(msg(R.string.destination_folder_failed))
    try {
        // The sum of all regular file sizes is computed up front, so progress spans the whole
        // tree.
        val total = source.walkTopDown().filter(File::isFile).sumOf(File::length)
        // Bytes already copied across the whole tree, used as the progress offset.
        var written = 0L
        fun copyFolder(folder: File, target: Uri) {
            val childFiles = folder.listFiles()
                ?: throw DisplayFailure(msg(R.string.extraction_folder_unavailable))
            for (child in childFiles) {
                if (operation.cancelled()) throw Aborted()
                val type = if (child.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else CreateFormat.mimeFor(child.name)
                val created = DocumentsContract.createDocument(this, target, type, child.name)
                    ?: throw DisplayFailure(msg(R.string.save_named_failed, child.name))
                if (child.isDirectory) copyFolder(child, created)
                else openOutputStream(created, "w")?.use { out ->
                    child.inputStream().use { input -> written += input.transferTo(out, operation, total, offset = written) }
                } ?: throw DisplayFailure(msg(R.string.provider_file_failed))
            }
        }
        copyFolder(source, root)
        // Returns the name the provider actually gave the root, which may differ from the
        // requested one.
        return documentInfo(root).first
    } catch (error: Exception) {
        // Deleting the root removes everything copied so far. Aborted is thrown only when that
        // deletion succeeded.
        val removed = runCatching { DocumentsContract.deleteDocument(this, root) }.getOrDefault(false)
        if (operation.cancelled() && removed) throw Aborted()
        if (!removed) throw UnfinishedExport(msg(R.string.partial_folder_warning), error)
        throw DisplayFailure(msg(R.string.save_folder_failed), error)
    }
}
