/*
 * Starts a WAV karaoke audio export of an existing karaoke entry, run through the activity's
 * storage-permission check first.
 */
package com.syrivia.tube

internal class RequestAudioWavExport(
    private val activity: MainActivity,
    private val existingKaraoke: SongEntry
) : () -> Unit {
    override fun invoke() {
        activity.runWithStoragePermissionIfNeeded {
            activity.startKaraokeExportDownload(existingKaraoke, KaraokeExportFormat.AUDIO_WAV)
        }
    }
}
