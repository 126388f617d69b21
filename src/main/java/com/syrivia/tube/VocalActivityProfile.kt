/*
 * Holds per-bucket vocal scores over a duration in seconds.
 */
package com.syrivia.tube

internal data class VocalActivityProfile(
    val bucketSec: Double,
    val durationSec: Double,
    val vocalScores: FloatArray
)
