package com.valmelia.archiver

import android.net.Uri
import java.io.File
import mobilebind.Operation

private class ReceivedSave(
    private val model: ExchangeModel,
    private val item: ReceivedFile,
    private val destination: Uri,
    private val op: Operation?,
) {
    /**
     * Any covers both the tree writer's result for directories and Unit for single files.
     */
    fun save(): Any {
        val source = File(item.path)
        return if (item.directory) {
            writeNewTree(model.app.contentResolver, source, destination, op!!)
        } else {
            writeNewDocument(model.app.contentResolver, source, destination, op!!)
            Unit
        }
    }
}
