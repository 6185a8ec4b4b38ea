package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.tinylog.kotlin.Logger

// Runs test commands for the access service and turns any failure into a failed result.
class TbeTestCommandExecutor : KoinComponent {

    /**
     * Koin resolves each dependency lazily, on its first use.
     */
    private val connectionTracker by inject<ClientConnectionTracker>()
    private val settingsManager by inject<SettingsManager>()
    private val diskUsageManager by inject<DiskUsageManager>()
    private val licenseAgreementManager by inject<LicenseAgreementManager>()
    private val pluginManager by inject<PluginManager>()
    private val codeCanvasCommandExecutor by inject<CodeCanvasCommandExecutor>()

    /**
     * Callers always get a result: anything the command throws is logged and returned as Failed
     * instead of propagating.
     */
    suspend fun execute(command: TbeAccessCommand): TbeAccessCommandResult {
        Logger.debug("execute command: $command")
        return try {
            executeCommand(command)
        } catch (t: Throwable) {
            Logger.warn(t, "failed to execute command")
            // Throwable.message may be null, so a fixed text stands in for it.
            TbeAccessCommandResult.Failed(t.message ?: "failed to execute")
        }
    }

}
