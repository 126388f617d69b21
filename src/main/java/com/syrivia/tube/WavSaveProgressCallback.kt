/*
 * Clamps the save percent to the range 15–99 and ignores the byte counts, so 0–15 show as 15 and
 * 100 shows as 99.
 */
package com.syrivia.tube

internal class WavSaveProgressCallback(
    private val onProgress: (Int, String) -> Unit,
) : (Int, Long, Long) -> Unit {
    override fun invoke(pct: Int, written: Long, total: Long) = onProgress(
        pct.coerceIn(15, 99),
        "Menyimpan Audio Karaoke (.WAV) $pct%...",
    )
}
