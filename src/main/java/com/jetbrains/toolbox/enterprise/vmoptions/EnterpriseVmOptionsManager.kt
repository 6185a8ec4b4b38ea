package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseVmOptionsManager(
    private val vmOptionsManager: VmOptionsManager,
    private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider
) {
    /**
     * Writes the predefined system vm options into the vmoptions file of the tool.
     */
    suspend fun setPredefinedVmOptions(toolInstance: ToolInstance, configPath: Path) {
        val vmOptionsPath = toolInstance.getVmoptionsPath() ?: return

        val predefinedVmOptions = predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath)

        vmOptionsManager.edit(vmOptionsPath) {
            this.applyVmOptions(predefinedVmOptions)
        }
    }

    /**
     * Applies enterprise vmOptions to the vmoptions file of the tool.
     *
     * Options whose provision mode is an add operation are written to the vmoptions file,
     * options whose provision mode is a remove operation are removed from it.
     * The predefined system vm options are applied afterwards.
     *
     * The returned tool instance records the enterprise vmOptions that are considered applied:
     * - [ProvisionMode.ADD_ONCE] and [ProvisionMode.REMOVE_ONCE] are always recorded
     * - [ProvisionMode.ADD_PERMANENTLY] is recorded if the vmOption is present in the vmoptions file
     * - [ProvisionMode.REMOVE_PERMANENTLY] is recorded if the vmOption is not present in the vmoptions file
     * - [ProvisionMode.UNKNOWN] is never recorded
     */
    suspend fun applyVmOptions(
        toolInstance: ToolInstance,
        vmOptions: List<EnterpriseVmOption>,
        enterpriseVmOptions: VmOptionsV2,
        configPath: Path,
    ): ToolInstance {
        // An empty list also clears the enterprise options recorded earlier, so none of them are
        // reported as applied any more.
        if (vmOptions.isEmpty()) {
            Logger.info("There are no VM options to apply for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            return toolInstance.withoutEnterpriseVmOptions()
        }

        val vmOptionsPath = toolInstance.getVmoptionsPath()

        // Without a known file nothing is written, and the recorded enterprise options are cleared
        // as in the empty case.
        if (vmOptionsPath == null) {
            Logger.warn("Can't apply VM options. VM options file location can not be determined for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            return toolInstance.withoutEnterpriseVmOptions()
        }

        // The provider returned by edit is used below to read the resulting options and Xmx.
        val vmOptionsProvider = vmOptionsManager.edit(vmOptionsPath) {
            vmOptions.forEach { vmOption ->
                if (vmOption.provisionMode.isAddOperation) {
                    applyVmOption(VmOption.createVmOption(vmOption.option.value))
                }
                if (vmOption.provisionMode.isRemoveOperation) {
                    removeVmOption(VmOption.createVmOption(vmOption.option.value))
                }
            }
            // Predefined system options run last in the same edit, on top of the enterprise adds
            // and removes.
            this.applyVmOptions(predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath))
        }

        val currentOptions = vmOptionsProvider.options
        // Presence is checked by exact string form, so "-Xmx2g" does not match an enterprise value
        // of "-Xmx4g".
        val currentOptionsStringValues = currentOptions.map { it.toString() }.toSet()
        // Used only for the log line below.
        val appliedOptions = vmOptions.filter { currentOptionsStringValues.contains(it.option.value) }
        // This filters the full enterprise list from VmOptionsV2, not just the vmOptions passed
        // in, so the recorded set can include options that were not applied in this call.
        val allEnterpriseAppliedOptions = enterpriseVmOptions.enterpriseVmOptions.filter { enterpriseVmOption ->
            when (enterpriseVmOption.provisionMode) {
                // ONCE modes count as applied whatever the file now holds.
                ProvisionMode.ADD_ONCE, ProvisionMode.REMOVE_ONCE -> true
                ProvisionMode.REMOVE_PERMANENTLY -> !currentOptionsStringValues.contains(enterpriseVmOption.option.value)
                ProvisionMode.ADD_PERMANENTLY -> currentOptionsStringValues.contains(enterpriseVmOption.option.value)
                ProvisionMode.UNKNOWN -> false
            }
        }
        Logger.info("Applied the following VM options $appliedOptions to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        // The IntelliJ extension's xmx is refreshed from the edited file and becomes null when the
        // file has no Xmx.
        return toolInstance.copy(channel = toolInstance.channel.copy(extensions = toolInstance.channel.extensions.map {
            when (it) {
                is EnterpriseChannelExtension -> it.copyCustomized(allEnterpriseAppliedOptions)
                is IntelliJChannelExtension -> it.copy(xmx = vmOptionsProvider.xmx?.value)
                else -> it
            }
        }))
    }

    /**
     * Resets the list of enterprise vmoptions in the channel extension of the tool instance.
     */
    private fun ToolInstance.withoutEnterpriseVmOptions(): ToolInstance = this.copy(channel = this.channel.copy(extensions = this.channel.extensions.map {
        when (it) {
            is EnterpriseChannelExtension -> it.copyCustomized(emptyList())
            else -> it
        }
    }))
}
