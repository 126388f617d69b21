/*
 * Scales the encode percent into the overall range 5–90; for example, 50 gives (5 + 42.5).toInt()
 * = 47.
 */
package com.syrivia.tube

internal class M4aEncodeProgressCallback(
    private val onProgress: (Int, String) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int) = onProgress(
        (5 + pct * 0.85f).toInt().coerceIn(5, 90),
        "Mengonversi Audio Karaoke (.M4A) $pct%...",
    )
}
