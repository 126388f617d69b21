/*
 * Forwards karaoke export progress, a percentage and a status line, to a TextView, a ProgressBar
 * and an ongoing notification on the UI thread.
 */
package com.syrivia.tube

import android.app.NotificationManager
import android.widget.ProgressBar
import android.widget.TextView

class KaraokeExportProgressCallback(
    private val activity: MainActivity,
    private val statusTv: TextView,
    private val progressBar: ProgressBar,
    private val entry: SongEntry,
    private val notificationManager: NotificationManager,
    private val notifId: Int
) : (Int, String) -> Unit {
    override fun invoke(pct: Int, statusText: String) {
            activity.runOnUiThread {
                // Updates that arrive after the activity starts finishing or is destroyed are
                // dropped. No view or notification is touched then.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                statusTv.text = statusText
                // The bar is clamped to 0–100, so 120 shows as 100. The notification text still
                // prints the raw value.
                progressBar.progress = pct.coerceIn(0, 100)
                
                val updateNotif = androidx.core.app.NotificationCompat.Builder(activity, MainActivity.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_download)
                    .setContentTitle("Mengunduh Karaoke: ${entry.title}")
                    .setContentText("$pct% • $statusText")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setProgress(100, pct.coerceIn(0, 100), false)
                    .build()
                runCatching {
                    notificationManager.notify(notifId, updateNotif)
                }
            }
        }
}
