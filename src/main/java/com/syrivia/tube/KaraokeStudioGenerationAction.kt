/*
 * Starts karaoke generation for a video known only by its id and title, then opens the download
 * dialog for the resulting entry.
 */
package com.syrivia.tube

internal class KaraokeStudioGenerationAction(
    private val activity: MainActivity,
    private val videoId: String,
    private val title: String
) : () -> Unit {
    override fun invoke() {
        activity.startKaraokeStudioGeneration(
            videoId,
            title,
            "https://m.youtube.com/watch?v=$videoId",
            false,
            { readyEntry: SongEntry ->
                activity.openKaraokeDownloadDialog(readyEntry)
            }
        )
    }
}
