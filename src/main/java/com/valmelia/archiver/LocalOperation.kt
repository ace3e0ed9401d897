/*
 * Runs one local task against its operation and maps any failure to either a notice or an error on
 * the model.
 */
package com.valmelia.archiver

import java.util.concurrent.CancellationException
import mobilebind.Operation

internal class LocalOperation(
    private val model: ExchangeModel,
    private val op: Operation?,
    private val work: suspend (Operation?) -> Unit,
) {
    suspend fun run() {
        try {
            work(op)
        } catch (cause: CancellationException) {
            // Coroutine cancellation is rethrown unchanged so the enclosing scope still sees it.
            throw cause
        } catch (cause: Exception) {
            // A failure after the user cancelled is reported as a cancellation, unless the export was left unfinished.
            if (
                cause is Aborted ||
                (op?.cancelled() == true && cause !is UnfinishedExport)
            ) {
                model.notice = msg(R.string.action_cancelled)
            } else {
                model.error = model.message(cause)
            }
        } finally {
            // Cleared after success, failure and cancellation alike, so no local-task state
            // remains on the model.
            model.localStage = null
            model.operation = null
            model.cancellingLocal = false
        }
    }
}
