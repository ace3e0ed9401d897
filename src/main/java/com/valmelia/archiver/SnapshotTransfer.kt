/*
 * Parses the started transfer's current snapshot text into a JSON object.
 */
package com.valmelia.archiver

import mobilebind.LANTransfer
import org.json.JSONObject

suspend fun snapshotTransfer(started: LANTransfer): JSONObject = JSONObject(started.snapshot())
