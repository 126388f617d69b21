/*
 * List action that starts karaoke generation for a saved song, but only for VIP users.
 */
package com.syrivia.tube

import android.view.View

internal class KaraokeModeAction(
    private val activity: MainActivity,
    private val item: SongEntry
) : () -> Unit {
    override fun invoke() {
        // Non-VIP users see the subscription dialog instead, and nothing else happens.
        if (!activity.vipManager.isVip()) {
            activity.showVipSubscriptionDialog("Mode Karaoke (Hapus Suara Penyanyi)")
            return
        }
        activity.historyOverlay.visibility = View.GONE
        // Passes true and no ready callback, unlike KaraokeStudioGenerationAction, which passes
        // false and opens the download dialog when ready.
        activity.startKaraokeStudioGeneration(
            item.id,
            item.title,
            item.watchUrl,
            true
        )
    }
}
