/*
 * Holds a snapshot of the self-update screen: download progress, update availability, selectable
 * update targets, and counts of active connections and non-idle tools. The current-build
 * properties read Build on each access rather than being stored in the snapshot.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.versionNumber
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

data class SelfUpdateViewState(
    val updateRunning: Boolean,
    val updateAvailable: Boolean,
    val downloadingProgress: StateFlow<Float>?,
    val updateDownloaded: Boolean,
    val directoryIsNotWritable: Boolean,
    val version: String,
    val nameAndVersion: String,
    val whatsNew: WhatsNew?,
    val updateToOptions: List<InstalledToolSettingsViewState.UpdateOption>,
    private val selectedUpdateToOption: Int,
    val activeConnectionsCount: Int,
    val nonIdleTools: Collection<ChannelId>
) {
    /**
     * Derived from nonIdleTools on each access, so it always matches that collection.
     */
    val nonIdleToolsCount: Int get() = nonIdleTools.size

    val currentBuildNumber get() = Build.buildNumber
    val currentVersion: String get() = Build.versionNumber
    /**
     * For a running build whose version number is 2.1, this yields "JetBrains Toolbox 2.1".
     */
    val currentNameAndVersion: String get() = "JetBrains Toolbox ${Build.versionNumber}"

    /**
     * This companion is empty and named Factory so that extension functions can be declared on it.
     */
    companion object Factory
}
