/*
 * Carries the name, version and user-agent settings of one client profile.
 */
package com.syrivia.tube

internal data class InnerTubeClientSpec(
    val name: String,
    val version: String,
    val ua: String,
    val isIos: Boolean = false,
    val sdkVersion: Int = 0
)
