/*
 * Writes each detected vocal profile into the shared reference, so a later call replaces an
 * earlier one.
 */
package com.syrivia.tube

import kotlin.jvm.internal.Ref

internal class VocalProfileCallback(
    private val detectedVocalProfile: Ref.ObjectRef<VocalActivityProfile?>,
) : (VocalActivityProfile) -> Unit {
    override fun invoke(it: VocalActivityProfile) {
        detectedVocalProfile.element = it
    }
}
