/*
 * Returns the started transfer's current snapshot as raw text, unparsed.
 */
package com.valmelia.archiver

import mobilebind.LANTransfer

suspend fun encodeSnapshot(started: LANTransfer): String = started.snapshot()
