/*
 * Watches a LAN transfer by re-reading its JSON snapshot, skipping unchanged text, and turns each
 * final stage into a notice or error on the model. Other snapshots are published to network
 * between short sleeps. On any exit the native transfer is cancelled and the model's transfer and
 * network are cleared.
 */
package com.valmelia.archiver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mobilebind.LANTransfer
import org.json.JSONObject

// Polls the transfer's snapshot until it reaches a final stage, then releases it.
suspend fun ExchangeModel.pollTransfer(started: LANTransfer) {
    // Previous raw snapshot; identical text means nothing changed, so parsing is skipped and the
    // loop waits 200 ms.
    var last = ""
    try {
        while (true) {
            val text = withContext(Dispatchers.Default) { encodeSnapshot(started) }
            if (text == last) {
                delay(200); continue
            }
            last = text
            val value = JSONObject(text)
            // Only a positive savedForRetry replaces checkpoint; a missing key reads as 0 and
            // keeps the earlier checkpoint.
            if (value.optLong("savedForRetry") > 0L) {
                checkpoint = value
            }
            when (value.getString("stage")) {
                "complete" -> {
                    // An absent or empty received name means this side sent, so picked files are
                    // cleared and the notice says sent.
                    val received = value.optString("received").ifEmpty { null }
                    lastReceived = received
                    if (received == null) pickedFiles = emptyList()
                    var result = if (received == null) msg(R.string.sent) else msg(R.string.received_named, received)
                    if (value.optBoolean("resumable")) result = msg(R.string.received_sha_ok, result)
                    val warning = value.optString("warning")
                    if (warning.isNotBlank()) result = msg(R.string.message_join, result, nativeMessage(warning))
                    notice = result
                    // Waits for refresh before returning, so the finally block runs after it.
                    refresh().join()
                    return
                }

                "declined" -> {
                    notice = msg(R.string.transfer_declined); return
                }

                "cancelled" -> {
                    notice = msg(R.string.transfer_cancelled); return
                }

                "paused" -> {
                    notice = value.optString("warning").takeIf { it.isNotBlank() }?.let(::nativeMessage) ?: msg(R.string.transfer_paused); return
                }

                "error" -> {
                    val message = nativeMessage(value.getString("error"))
                    val warning = value.optString("warning")
                    error = if (warning.isBlank()) message else msg(R.string.message_join, message, nativeMessage(warning))
                    return
                }
            }
            // In-progress or unknown stages fall through; the loop waits 350 ms while listening,
            // else 200 ms.
            network = value
            delay(if (value.optString("stage") == "listening") 350 else 200)
        }
    } finally {
        // Also runs on coroutine cancellation or a JSON parse error.
        started.cancel(); transfer = null; network = null
    }
}
