/*
 * Serializable wrapper with one required field, the uninstall feedback entry.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class UninstallOptions(val feedback: UninstallFeedback)
