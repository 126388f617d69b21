/*
 * Immutable song record. Its local, karaoke and lyrics file names may be null.
 */
package com.syrivia.tube

data class SongEntry(
    val id: String,
    val title: String,
    val watchUrl: String,
    val localFileName: String?,
    val timestamp: Long,
    val karaokeFileName: String? = null,
    val lyricsFileName: String? = null
)
