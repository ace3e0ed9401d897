/*
 * Copies an image from a content URI into a temporary cache file under a size limit, then passes
 * that file's path to the invite QR reader and returns its text.
 */
package com.valmelia.archiver

import android.net.Uri
import java.io.File
import mobilebind.Mobilebind
import mobilebind.Operation

internal class QrImageReader(
    private val model: ExchangeModel,
    private val uri: Uri,
    private val op: Operation?,
) {
    fun read(): String {
        val limit = Mobilebind.lanqrLimit()
        val file = File.createTempFile("lan-qr-", ".img", model.app.cacheDir)
        try {
            // A provider that gives no stream is reported as a display failure, and the finally
            // block still deletes the empty temp file.
            val stream = model.app.contentResolver.openInputStream(uri)
                ?: throw DisplayFailure(msg(R.string.image_unavailable))
            stream.use { input ->
                file.outputStream().use { output ->
                    input.transferTo(
                        out = output,
                        operation = op!!,
                        total = -1,
                        limit = limit,
                        limitMessage = msg(R.string.qr_size_limit),
                    )
                }
            }
            return Mobilebind.lanReadInviteQR(file.path)
        } finally {
            // Runs on every path, so the copied image never stays in the cache.
            file.delete()
        }
    }
}
