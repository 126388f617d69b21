package com.syrivia.tube

// Progress callback that ignores every update.
internal object SongLibraryDownloadStreamToOffline : (Int, String, Int) -> Unit {
    /**
     * All three arguments are discarded, so passing this turns progress reporting off.
     */
    override fun invoke(progress: Int, message: String, extra: Int) = Unit
}
