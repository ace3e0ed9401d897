/*
 * Reads a relay pass from a content URI on the IO dispatcher, buffers all of its bytes in memory,
 * and hands them to the engine.
 */
package com.valmelia.archiver

import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mobilebind.Operation

suspend fun ExchangeModel.installRelayPass(uri: Uri, op: Operation) = withContext(Dispatchers.IO) {
    // A null stream becomes a user-facing failure.
    val input = app.contentResolver.openInputStream(uri) ?: throw DisplayFailure(msg(R.string.file_unavailable))
    val bytes = ByteArrayOutputStream()
    // use closes the stream even if the copy throws.
    input.use { stream -> stream.transferTo(bytes, op, total = -1, offset = 0, limitMessage = msg(R.string.choose_relay_pass)) }
    engine.installRelayPass(bytes.toByteArray())
}
