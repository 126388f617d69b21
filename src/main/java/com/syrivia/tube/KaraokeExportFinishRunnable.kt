/*
 * Carries a karaoke export's song, format and progress UI so the final step can be posted as a
 * Runnable. Running it calls MainActivity.finishKaraokeExport with exactly these values, including
 * the notification id the export was shown under.
 */
package com.syrivia.tube

import android.widget.ProgressBar
import android.widget.TextView
import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog

class KaraokeExportFinishRunnable(
    private val activity: MainActivity,
    private val entry: SongEntry,
    private val format: KaraokeExportFormat,
    private val statusView: TextView,
    private val progressBar: ProgressBar,
    private val notificationManager: NotificationManager,
    private val notificationId: Int,
    private val dialog: AlertDialog
) : Runnable {
    /**
     * Only forwards the captured values; it never touches the views itself.
     */
    override fun run() {
        MainActivity.finishKaraokeExport(
            activity,
            entry,
            format,
            statusView,
            progressBar,
            notificationManager,
            notificationId,
            dialog
        )
    }
}
