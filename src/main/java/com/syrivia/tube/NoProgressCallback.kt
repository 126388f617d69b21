package com.syrivia.tube

// Progress callback that ignores every update.
internal object NoProgressCallback : (Int, String, Int) -> Unit {
    /**
     * All three arguments are discarded, so passing this turns progress reporting off.
     */
    override fun invoke(step: Int, message: String, pct: Int) = Unit
}
