/*
 * Removes a saved song from the library by its id, then redraws the song list.
 */
package com.syrivia.tube

internal class RemoveSavedSongAction(
    private val activity: MainActivity,
    private val item: SongEntry
) : () -> Unit {
    override fun invoke() {
        activity.songLibrary.removeSavedSong(item.id)
        // Redrawing after removal keeps the visible list in step with the library.
        activity.renderSongList()
    }
}
