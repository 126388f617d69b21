/*
 * Forwards the vocal-removal percent unscaled as step 2 progress, quoting it in the message.
 */
package com.syrivia.tube

internal class SongLibraryPrepareFullKaraokeAudioFuture1WOk(
    private val onStepProgress: (Int, String, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int) = onStepProgress(2, "Memproses hapus vokal penyanyi ($pct%)...", pct)
}
