/*
 * Scales the mux percent into the overall range 5–90 while quoting the raw percent; 0 gives 5 and
 * 100 gives 90.
 */
package com.syrivia.tube

internal class Mp4MuxProgressCallback(
    private val onProgress: (Int, String) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int): Unit = onProgress(
        (5 + pct * 0.85f).toInt().coerceIn(5, 90),
        "Menggabungkan Video + Audio Karaoke ($pct%)...",
    )
}
