package com.syrivia.tube

/**
 * A media URL seen on the page. clen 0 means the size is unknown.
 */
data class DownloadOption(
    val label: String,
    val url: String,
    val ext: String,
    val isAudio: Boolean,
    val clen: Long
)
