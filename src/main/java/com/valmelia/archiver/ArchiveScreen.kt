package com.valmelia.archiver

import java.io.File

/** State of the archive screen. */
data class ArchiveScreen(
    val name: String? = null,
    val count: Long = 0,
    /** Rows of the current folder. */
    val members: List<Member> = emptyList(),
    /** Selected entries, keyed by id. */
    val selected: Map<Long, Member> = emptyMap(),
    val selectionMode: Boolean = false,
    val folders: List<Member> = emptyList(),
    val query: String = "",
    val loading: Boolean = false,
    val ignored: Long = 0,
    val busy: ArchiveMessage? = null,
    val cancelling: Boolean = false,
    val password: ArchiveMessage? = null,
    val archivePassword: Boolean = false,
    val unlocked: Boolean = false,
    val ready: String? = null,
    val readyDirectory: Boolean = false,
    val shareReady: File? = null,
    val pendingSave: Boolean = false,
    val message: ArchiveMessage? = null,
    val error: ArchiveMessage? = null,
)
