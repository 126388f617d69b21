/*
 * Bundles a download request with the status view, progress bar, notification handle and dialog
 * that report on it, so the work can be handed off as a Runnable. Running it calls
 * MainActivity.runIdmDownload with exactly these captured values.
 */
package com.syrivia.tube

import android.widget.ProgressBar
import android.widget.TextView
import android.app.NotificationManager
import androidx.appcompat.app.AlertDialog

class IdmDownloadRunnable(
    private val activity: MainActivity,
    private val title: String,
    private val option: DownloadOption,
    private val statusView: TextView,
    private val progressBar: ProgressBar,
    private val notificationManager: NotificationManager,
    private val notificationId: Int,
    private val dialog: AlertDialog
) : Runnable {
    /**
     * Does no work itself; all of it happens in the static runIdmDownload.
     */
    override fun run() {
        MainActivity.runIdmDownload(
            activity,
            title,
            option,
            statusView,
            progressBar,
            notificationManager,
            notificationId,
            dialog
        )
    }
}
