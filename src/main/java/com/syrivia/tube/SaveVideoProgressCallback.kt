/*
 * Forwards the video-save percent unscaled as step 1 progress, quoting it in the message.
 */
package com.syrivia.tube

internal class SaveVideoProgressCallback(
    private val onStepProgress: (Int, String, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int) = onStepProgress(1, "Menyimpan video lagu asli ($pct%)...", pct)
}
