/*
 * Writes each reported vocal profile into the shared reference, so a later call overwrites an
 * earlier one.
 */
package com.syrivia.tube

import kotlin.jvm.internal.Ref

internal class ImportVocalProfileCallback(
    private val vocalProfile: Ref.ObjectRef<VocalActivityProfile?>,
) : (VocalActivityProfile) -> Unit {
    override fun invoke(it: VocalActivityProfile) {
        vocalProfile.element = it
    }
}
