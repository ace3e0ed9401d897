/*
 * Holds one peer's name, address, id and remote flag.
 */
package com.valmelia.archiver

data class ExchangePeer(
    val name: String,
    val address: String,
    val id: String,
    val remote: Boolean,
)
