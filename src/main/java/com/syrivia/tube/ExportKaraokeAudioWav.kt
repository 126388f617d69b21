/*
 * Deferred action that starts a karaoke export of the given song as WAV audio when invoked; it
 * checks no storage permission itself.
 */
package com.syrivia.tube

internal class ExportKaraokeAudioWav(
    private val activity: MainActivity,
    private val entry: SongEntry
) : () -> Unit {
    override fun invoke() {
        activity.startKaraokeExportDownload(entry, KaraokeExportFormat.AUDIO_WAV)
    }
}
