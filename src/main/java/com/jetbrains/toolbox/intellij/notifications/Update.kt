/*
 * Serializable pairing of a build number with its version string, both held privately.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class Update constructor(
    private val build: BuildNumber,
    private val version: String,
)
