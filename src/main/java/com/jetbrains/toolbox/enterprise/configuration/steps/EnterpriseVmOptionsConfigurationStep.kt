/*
 * Applies the enterprise VM options to one tool instance as a configuration step, picking the
 * action from a change result computed before the step was built. If no enterprise config or
 * config path is loaded, the instance is returned unchanged. Otherwise the step writes either
 * predefined or computed options through the VM options manager and records the outcome on the
 * instance through the updater. A failed write is logged and does not abort the step, but
 * coroutine cancellation still propagates.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator.Result
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

internal class EnterpriseVmOptionsConfigurationStep(
    private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val vmOptions: VmOptionsV2,
    private val vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
) : EnterpriseToolConfigurationStep {

    override val displayName: LocalizableString = trl("Applying VM options…")

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        // Both the loaded config and its configPath must be non-null. Without either, nothing is
        // written and the input instance is returned as is.
        val config = enterpriseConfigManager.config.value ?: return toolInstance
        val configPath = config.configPath ?: return toolInstance
        val toolName = displayNameWithVersion(toolInstance.channel, toolInstance.tool)

        // The branch is decided by the result passed in at construction, not recomputed here, so
        // files changed after that point are not reconsidered.
        return when (val changes = vmOptionsChanges) {
            is Result.NoChanges -> {
                // Nothing needs writing, so the instance is only updated to carry the enterprise
                // VM options.
                EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseVmOptions(toolInstance, vmOptions.enterpriseVmOptions)
            }

            is Result.MissingVmOptionsFile -> {
                // With no VM options file to work on, the instance is updated to reflect that no
                // enterprise options apply.
                EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseVmOptions(toolInstance)
            }

            is Result.ChangesInPredefinedOptions -> {
                Logger.info("Applying predefined TBE VM options to $toolName")
                try {
                    enterpriseVmOptionsManager.setPredefinedVmOptions(toolInstance, configPath)
                } catch (e: Exception) {
                    // ensureActive rethrows if the coroutine was cancelled, so a cancellation is
                    // not swallowed by this catch and logged as an ordinary failure.
                    coroutineContext.ensureActive()
                    Logger.warn(e, "Failed to apply predefined TBE VM options for $toolName")
                }
                // The instance is updated with the enterprise options even if writing the
                // predefined options failed above.
                EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseVmOptions(toolInstance, vmOptions.enterpriseVmOptions)
            }

            is Result.Changes -> {
                Logger.info("Applying TBE VM options to $toolName")
                try {
                    // Whatever applyVmOptions returns becomes the step's resulting tool instance.
                    enterpriseVmOptionsManager.applyVmOptions(
                        toolInstance = toolInstance,
                        vmOptions = changes.vmOptions,
                        enterpriseVmOptions = vmOptions,
                        configPath = enterpriseConfigManager.config.value!!.configPath
                    )
                } catch (e: Exception) {
                    coroutineContext.ensureActive()
                    Logger.warn(e, "Failed to apply TBE VM options for $toolName")
                    // On failure the original instance is returned untouched, unlike the
                    // predefined-options branch, which still updates it.
                    toolInstance
                }
            }
        }
    }
}
