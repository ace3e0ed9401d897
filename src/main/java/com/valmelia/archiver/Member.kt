package com.valmelia.archiver

/**
 * Plain value for one archive entry; equality compares all six fields.
 */
data class Member(
    val id: Long,
    val name: String,
    val size: Long,
    val directory: Boolean,
    val encrypted: Boolean,  // the entry is password-protected
    val extractable: Boolean // the entry can be extracted
)
