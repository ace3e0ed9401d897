/*
 * Reads the QR image on the IO dispatcher, then hands its text to the callback only if the
 * operation was not cancelled meanwhile.
 */
package com.valmelia.archiver

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mobilebind.Operation

internal class QrLoader(
    private val model: ExchangeModel,
    private val uri: Uri,
    private val loaded: (String) -> Unit,
) {
    suspend fun load(operation: Operation?) {
        val value = withContext(Dispatchers.IO) { QrImageReader(model, uri, operation).read() }
        if (!operation!!.cancelled()) {
            loaded(value)
        }
    }
}
