/*
 * Copies a received item to a destination URI, as a new tree for directories and a new document
 * for single files.
 */
package com.valmelia.archiver

import android.net.Uri
import java.io.File
import mobilebind.Operation

internal class ReceivedSave(
    private val model: ExchangeModel,
    private val item: ReceivedFile,
    private val destination: Uri,
    private val op: Operation?,
) {
    fun save(): Any {
        val source = File(item.path)
        return if (item.directory) {
            model.app.contentResolver.writeNewTree(source, destination, op!!)
        } else {
            model.app.contentResolver.writeNewDocument(source, destination, op!!)
            // The file branch yields Unit, while the tree branch returns its writer's result.
            Unit
        }
    }
}
