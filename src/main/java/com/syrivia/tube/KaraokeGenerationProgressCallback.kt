/*
 * Maps a three-step karaoke job onto one ProgressBar and three step labels, on the UI thread.
 * Updates are skipped once the activity is finishing or destroyed. Each step's own 0–100
 * percentage is scaled into its slice of the overall bar: 2–45, 45–85 and 85–100.
 */
package com.syrivia.tube

import android.graphics.Color
import android.widget.ProgressBar
import android.widget.TextView

class KaraokeGenerationProgressCallback(
    private val activity: MainActivity,
    private val detailTv: TextView,
    private val step1Tv: TextView,
    private val progressBar: ProgressBar,
    private val step2Tv: TextView,
    private val step3Tv: TextView
) : (Int, String, Int) -> Unit {
    override fun invoke(step: Int, stepDesc: String, pct: Int) {
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                
                detailTv.text = stepDesc
                // A step marks the step before it as done. Any step number other than 1 to 3
                // changes only the detail text.
                when (step) {
                    1 -> {
                        step1Tv.text = "⏳ 1. Simpan video asli ke folder aplikasi ($pct%)"
                        step1Tv.setTextColor(Color.parseColor("#38BDF8"))
                        // At 0% this computes 0 but is clamped up to 2, so the bar always shows
                        // some fill during step 1.
                        progressBar.progress = (pct * 0.45f).toInt().coerceIn(2, 45)
                    }
                    2 -> {
                        step1Tv.text = "✅ 1. Video asli tersimpan di folder aplikasi"
                        step1Tv.setTextColor(Color.parseColor("#4ADE80"))
                        step2Tv.text = "⏳ 2. Proses hilangkan vokal penyanyi ($pct%)"
                        step2Tv.setTextColor(Color.parseColor("#E879F9"))
                        // For example, step 2 at 50% gives 45 + 20 = 65.
                        progressBar.progress = (45 + pct * 0.40f).toInt().coerceIn(45, 85)
                    }
                    3 -> {
                        step2Tv.text = "✅ 2. Vokal penyanyi berhasil dihilangkan"
                        step2Tv.setTextColor(Color.parseColor("#4ADE80"))
                        step3Tv.text = "⏳ 3. Membuat teks lirik bawah ($pct%)"
                        step3Tv.setTextColor(Color.parseColor("#FDE047"))
                        progressBar.progress = (85 + pct * 0.15f).toInt().coerceIn(85, 100)
                    }
                }
            }
        }
}
