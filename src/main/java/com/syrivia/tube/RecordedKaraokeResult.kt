/*
 * Immutable record of a saved karaoke recording. Its shareUri may be null.
 */
package com.syrivia.tube

import android.net.Uri

data class RecordedKaraokeResult(
    val fileName: String,
    val savedPathText: String,
    val shareUri: Uri?,
    val mimeType: String,
    val durationSec: Int
)
