/*
 * Starts a transfer on the Default dispatcher and cancels it at once if the operation was
 * cancelled meanwhile.
 */
package com.valmelia.archiver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mobilebind.LANTransfer
import mobilebind.Operation

suspend fun startTransfer(work: (Operation) -> LANTransfer, op: Operation): LANTransfer = withContext(Dispatchers.Default) {
    val started = work(op)
    if (op.cancelled()) started.cancel()
    started
}
