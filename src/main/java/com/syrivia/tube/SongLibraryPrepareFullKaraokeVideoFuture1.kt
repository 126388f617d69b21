/*
 * Reports step 1 progress scaled to the range 25–90; for example, 100 gives 65 + 25 = 90.
 */
package com.syrivia.tube

internal class SongLibraryPrepareFullKaraokeVideoFuture1(
    private val onStepProgress: (Int, String, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int): Unit = onStepProgress(1, "Mengunduh video lagu ($pct%)...", (pct * 0.65f).toInt() + 25)
}
