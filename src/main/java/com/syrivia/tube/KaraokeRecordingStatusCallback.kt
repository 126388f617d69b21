/*
 * Shows a recording status message in a TextView on the UI thread. Messages that arrive once the
 * activity is finishing or destroyed are ignored.
 */
package com.syrivia.tube

import android.widget.TextView

class KaraokeRecordingStatusCallback(
    private val activity: MainActivity,
    private val statusTv: TextView
) : (String) -> Unit {
    override fun invoke(msg: String) {
            activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    statusTv.text = msg
                }
            }
        }
}
