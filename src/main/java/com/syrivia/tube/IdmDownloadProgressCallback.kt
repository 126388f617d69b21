/*
 * Receives download progress as a percentage plus done and total byte counts, and mirrors it on
 * the UI thread into a status TextView, a ProgressBar and an ongoing notification that is reposted
 * under the same id. A negative percentage means the progress is unknown.
 */
package com.syrivia.tube

import android.app.NotificationManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.NotificationCompat

class IdmDownloadProgressCallback(
    private val activity: MainActivity,
    private val statusTv: TextView,
    private val progressBar: ProgressBar,
    private val title: String,
    private val notificationManager: NotificationManager,
    private val notifId: Int
) : (Int, Long, Long) -> Unit {
    /**
     * Any thread may call this, because all view and notification work is posted through
     * runOnUiThread.
     */
    override fun invoke(pct: Int, doneBytes: Long, totalBytes: Long) {
            activity.runOnUiThread {
                val sizeDoneStr = activity.songLibrary.formatSize(doneBytes).ifBlank { "0 KB" }
                val totalStr = if (totalBytes > 0) " / ${activity.songLibrary.formatSize(totalBytes)}" else ""
                // With pct -1 the text shows "...", the bar keeps its previous state, and the
                // notification shows an indeterminate bar set to 0. A total of 0 or less leaves
                // out the total-size part.
                val pctStr = if (pct >= 0) "$pct%" else "..."
                statusTv.text = "Progres: $pctStr ($sizeDoneStr$totalStr)"
                if (pct >= 0) {
                    progressBar.isIndeterminate = false
                    progressBar.progress = pct
                }
                
                val updateNotif = NotificationCompat.Builder(activity, MainActivity.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_download)
                    .setContentTitle("Mengunduh: $title")
                    .setContentText("$pctStr • $sizeDoneStr$totalStr")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setProgress(100, pct.coerceAtLeast(0), pct < 0)
                    .build()
                // Exceptions from posting the notification are caught here, so a progress update
                // never throws from this call.
                runCatching {
                    notificationManager.notify(notifId, updateNotif)
                }
            }
        }
}
