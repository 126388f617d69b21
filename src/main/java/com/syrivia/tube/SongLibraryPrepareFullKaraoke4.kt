/*
 * Forwards the video-save percent unscaled as step 1 progress, quoting it in the message.
 */
package com.syrivia.tube

internal class SongLibraryPrepareFullKaraoke4(
    private val onStepProgress: (Int, String, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int) = onStepProgress(1, "Menyimpan video lagu ke folder aplikasi ($pct%)...", pct)
}
