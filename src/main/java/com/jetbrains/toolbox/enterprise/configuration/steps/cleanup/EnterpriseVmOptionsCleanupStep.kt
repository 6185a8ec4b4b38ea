/*
 * Removes enterprise-managed VM options from an IntelliJ-based tool's vmoptions file and returns
 * the tool instance without its enterprise VM options. The edit goes through VmOptionsManager on
 * the instance's vmoptions path. Predefined enterprise system properties are removed in the same
 * edit. Instances with no enterprise settings, or no enterprise VM options, come back unchanged.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance

internal class EnterpriseVmOptionsCleanupStep(
    private val vmOptionsManager: VmOptionsManager,
    private val enterprisePredefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider
) : EnterpriseToolConfigurationStep {

    override val displayName: LocalizableString
        get() = super.displayName


    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        // Without enterprise channel settings there is nothing to clean, so the same instance is
        // returned and the updater is not called.
        val enterprise = toolInstance.channel.enterprise ?: return toolInstance
        val enterpriseVmOptions = enterprise.enterpriseVmOptions ?: return toolInstance
        if (toolInstance.channel.getIntellij() != null) {
            val vmOptionsToRemove = enterpriseVmOptions
                .map { VmOption.createVmOption(it.option.value) }
                .filter { it !is VmOption.Xmx }

            val path = toolInstance.getVmoptionsPath()

            // With no vmoptions path the file edit is skipped, but the instance is still stripped
            // of its enterprise VM options below.
            if (path != null) {
                vmOptionsManager.edit(path) {
                    vmOptionsToRemove.forEach { removeVmOption(it) }
                    enterprisePredefinedVmOptionsProvider.getPredefinedSystemVmOptionsNames().forEach {
                        removeSystemProperty(it)
                    }
                }
            }
        }

        // This runs for IntelliJ and non-IntelliJ channels alike, whether or not the file was
        // edited.
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseVmOptions(toolInstance)

    }

}
