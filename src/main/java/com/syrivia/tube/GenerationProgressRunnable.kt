/*
 * Captures one snapshot of karaoke generation progress, together with the dialog views that
 * display it, so the update can be posted as a Runnable and applied later by
 * MainActivity.applyGenerationProgress. Every value is fixed at construction, so each new progress
 * step needs a new instance with its own stage, message, detail, progress and percent.
 */
package com.syrivia.tube

import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class GenerationProgressRunnable(
    private val activity: MainActivity,
    private val videoId: String,
    private val title: String,
    private val watchUrl: String,
    private val stage: String,
    private val message: String,
    private val detail: String,
    private val progress: Float,
    private val percent: Int,
    private val stageView: TextView,
    private val messageView: TextView,
    private val progressBar: ProgressBar,
    private val percentView: TextView,
    private val detailView: TextView,
    private val dialog: AlertDialog,
    private val playAfterReady: Boolean,
    private val onReady: ((SongEntry) -> Unit)?
) : Runnable {
    /**
     * Forwards every captured value unchanged to the static handler; progress and percent are
     * passed separately and neither is derived from the other here, and what happens once the song
     * is ready, including playAfterReady and onReady, is decided there.
     */
    override fun run() {
        MainActivity.applyGenerationProgress(
            activity,
            videoId,
            title,
            watchUrl,
            stage,
            message,
            detail,
            progress,
            percent,
            stageView,
            messageView,
            progressBar,
            percentView,
            detailView,
            dialog,
            playAfterReady,
            onReady
        )
    }
}
