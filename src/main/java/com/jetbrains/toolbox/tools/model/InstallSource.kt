/*
 * Serializable enum recording how a tool's installation came about.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
enum class InstallSource {
    Unknown,
    InstalledByUser,
    InstalledAutomatically,
    Migrated,
    Detected
}
