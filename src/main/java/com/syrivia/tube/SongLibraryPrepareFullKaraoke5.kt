/*
 * Reports step 2 progress scaled to the range 20–65; for example, 100 gives 45 + 20 = 65.
 */
package com.syrivia.tube

internal class SongLibraryPrepareFullKaraoke5(
    private val onStepProgress: (Int, String, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int): Unit = onStepProgress(2, "Mengunduh musik karaoke bersih ($pct%)...", (pct * 0.45f).toInt() + 20)
}
