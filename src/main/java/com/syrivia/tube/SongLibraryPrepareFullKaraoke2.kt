/*
 * Forwards the song-save percent unscaled as step 1 progress, quoting it in the message.
 */
package com.syrivia.tube

internal class SongLibraryPrepareFullKaraoke2(
    private val onStepProgress: (Int, String, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int) = onStepProgress(1, "Menyimpan lagu ke folder aplikasi ($pct%)...", pct)
}
