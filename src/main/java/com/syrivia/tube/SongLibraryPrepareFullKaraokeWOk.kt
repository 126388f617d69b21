/*
 * Reports step 2 progress scaled to the range 70–100; for example, 50 gives 70 + 15 = 85.
 */
package com.syrivia.tube

internal class SongLibraryPrepareFullKaraokeWOk(
    private val onStepProgress: (Int, String, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int): Unit = onStepProgress(2, "Menyelaraskan musik karaoke ($pct%)...", 70 + (pct * 0.30f).toInt())
}
