/*
 * Reports step 1 progress scaled to the range 0–45; for example, 50 gives (22.5).toInt() = 22.
 */
package com.syrivia.tube

internal class SongLibraryPrepareFullKaraokeAudioFuture1AOk(
    private val onStepProgress: (Int, String, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int) = onStepProgress(1, "Mengunduh audio asli ($pct%)...", (pct * 0.45f).toInt())
}
