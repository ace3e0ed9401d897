/*
 * Plain value holding a name, a path string and a directory flag.
 */
package com.valmelia.archiver

data class ReceivedFile(val name: String, val path: String, val directory: Boolean)
