/*
 * Scales the save percent into the range 92–99 and ignores the byte counts; 100 gives 100, which
 * is clamped to 99.
 */
package com.syrivia.tube

internal class M4aSaveProgressCallback(
    private val onProgress: (Int, String) -> Unit,
) : (Int, Long, Long) -> Unit {
    override fun invoke(pct: Int, written: Long, total: Long) = onProgress(
        (92 + pct * 0.08f).toInt().coerceIn(92, 99),
        "Menyimpan ke Download/KaraokeLive...",
    )
}
