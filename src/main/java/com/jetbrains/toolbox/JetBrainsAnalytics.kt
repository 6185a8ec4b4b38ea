/*
 * Declares the feature-usage statistics service. It covers switching collection on and off,
 * forcing a send, flushing the event log file, and adding snapshots of settings, tools, accounts,
 * services and region to the logger it exposes.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface JetBrainsAnalytics {
    val enabled: Boolean

    suspend fun enable(enabled: Boolean)
    suspend fun forceSend()
    val logger: FeatureUsageLogger

    /**
     * When force is set, every tracked setting is logged; otherwise only those that differ between
     * the two settings are logged.
     */
    fun addSettingsStates(
        settings: SelfSettings,
        otherSettings: SelfSettings,
        force: Boolean = false
    )

    fun addToolStatuses(toolStatuses: Map<ChannelId, ToolInstance>)
    fun addUserStates(accountManager: AccountManager)
    fun addServiceState(serviceManager: ServiceManager)
    fun addRegionState(region: UIRegion)
    /**
     * Flushes the event log file to the disk.
     */
    suspend fun flushEventLogFile()
    val logFile: Path
}
