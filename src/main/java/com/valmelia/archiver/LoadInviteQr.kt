/*
 * Turns an invite string into a Compose image, built from the PNG bytes that the binding returns.
 */
package com.valmelia.archiver

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import mobilebind.Mobilebind

internal fun loadInviteQr(invite: String): ImageBitmap? =
    runCatching {
        val bytes = Mobilebind.lanInvitePNG(invite)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
