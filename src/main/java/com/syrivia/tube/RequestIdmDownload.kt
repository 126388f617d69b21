/*
 * Starts a download of the chosen option for the titled item, run through the activity's
 * storage-permission check first.
 */
package com.syrivia.tube

internal class RequestIdmDownload(
    private val activity: MainActivity,
    private val title: String,
    private val option: DownloadOption
) : () -> Unit {
    override fun invoke() {
        activity.runWithStoragePermissionIfNeeded {
            activity.startIdmDownload(title, option)
        }
    }
}
