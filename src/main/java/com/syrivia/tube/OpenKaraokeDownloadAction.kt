/*
 * Callable wrapper that opens the karaoke download dialog for an existing song entry.
 */
package com.syrivia.tube

internal class OpenKaraokeDownloadAction(
    private val activity: MainActivity,
    private val item: SongEntry
) : () -> Unit {
    override fun invoke() {
        activity.openKaraokeDownloadDialog(item)
    }
}
