/*
 * Maps file-save progress into the 92..99 band of an export's overall progress and reports it with
 * a fixed saving message.
 */
package com.syrivia.tube

internal class Mp4SaveProgressCallback(
    private val onProgress: (Int, String) -> Unit,
) : (Int, Long, Long) -> Unit {
    /**
     * Same 92..99 mapping, so pct 25 gives 92 + 2 = 94.
     */
    override fun invoke(pct: Int, written: Long, total: Long) = onProgress(
        (92 + pct * 0.08f).toInt().coerceIn(92, 99),
        "Menyimpan ke Download/KaraokeLive...",
    )
}
