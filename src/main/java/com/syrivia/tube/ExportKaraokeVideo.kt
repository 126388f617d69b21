/*
 * Deferred action that starts a karaoke export of the given song as MP4 video when invoked; it
 * checks no storage permission itself.
 */
package com.syrivia.tube

internal class ExportKaraokeVideo(
    private val activity: MainActivity,
    private val entry: SongEntry
) : () -> Unit {
    override fun invoke() {
        activity.startKaraokeExportDownload(entry, KaraokeExportFormat.VIDEO_MP4)
    }
}
