/*
 * Forwards the decode percent unscaled as step 2 progress, quoting it in the message.
 */
package com.syrivia.tube

internal class DecodeAudioProgressCallback(
    private val onStepProgress: (Int, String, Int) -> Unit,
) : (Int) -> Unit {
    override fun invoke(pct: Int) = onStepProgress(2, "Menyiapkan musik karaoke ($pct%)...", pct)
}
