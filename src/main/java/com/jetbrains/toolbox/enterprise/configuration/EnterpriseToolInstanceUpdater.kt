/*
 * Applies an enterprise tool configuration to an immutable ToolInstance by rebuilding it with copy
 * at each step. updateToolInstance first makes sure the channel carries an
 * EnterpriseChannelExtension. It then chains the notification, VM option, disabled plugin and
 * required plugin steps, each taking the previous step's result. The channel-level steps only
 * rewrite an EnterpriseChannelExtension that is already there and leave other extensions
 * untouched, so they change nothing on a channel without one. The "Without" variants reset a
 * single setting by passing null or an empty list.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

object EnterpriseToolInstanceUpdater {

    /**
     *  Updates [toolInstance] with the enterprise settings of [option], adding an EnterpriseChannelExtension if absent
     */
    fun updateToolInstance(
        toolInstance: ToolInstance,
        option: ToolV2,
        disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
        notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?
    ): ToolInstance {
        val channel = toolInstance.channel
        // An existing EnterpriseChannelExtension is kept as is, so running updateToolInstance
        // again on its own output does not append a second one.
        val channelWithEnterpriseExtension =
            if (channel.extensions.any { it is EnterpriseChannelExtension }) {
                channel
            } else {
                channel.copy(extensions = channel.extensions + EnterpriseChannelExtension())
            }
        val toolInstanceWithNotification = updateToolInstanceWithRestrictionNotification(
            toolInstance.copy(channel = channelWithEnterpriseExtension),
            option.notifications.ideExpiration
        )
        val toolInstanceWithEnterpriseVmOptions = updateToolInstanceWithEnterpriseVmOptions(
            toolInstanceWithNotification,
            option.vmOptions.enterpriseVmOptions
        )
        // Lists given by the caller win over the option's own lists. Only a null argument falls
        // back to converting option.disabledPlugins, while an empty list is passed through as
        // given.
        val toolInstanceWithDisabledPlugins = updateToolInstanceWithEnterpriseDisabledPlugins(
            toolInstanceWithEnterpriseVmOptions,
            disabledPlugins ?: option.disabledPlugins.disabled.map { it.toEnterpriseSettingWithPluginInfo() },
            notDisabledPlugins ?: option.disabledPlugins.notDisabled.map { it.toEnterpriseSettingWithPluginInfo() }
        )
        // Runs last, so the forced flags land on the channel extension already carrying the VM
        // options and plugin lists set above.
        return updateToolInstanceWithEnterpriseRequiredPlugins(
            toolInstanceWithDisabledPlugins,
            option.enabledPlugins.autoInstalled
        )
    }

    /**
     * Sets the notification, possibly null, on the tool-level EnterpriseToolExtension. Every
     * existing EnterpriseToolExtension is replaced in place, and one is appended only when the
     * tool has none.
     */
    fun updateToolInstanceWithRestrictionNotification(
        toolInstance: ToolInstance,
        notification: ToolNotification?
    ): ToolInstance {
        val tool = toolInstance.tool
        val newExtensions = when {
            tool.extensions.any { it is EnterpriseToolExtension } -> tool.extensions.map {
                if (it is EnterpriseToolExtension) {
                    // When copy yields null, a new extension holding only the notification takes
                    // its place.
                    it.copy(notification = notification) ?: EnterpriseToolExtension(notification = notification)
                } else {
                    it
                }
            }

            else -> tool.extensions + EnterpriseToolExtension(notification = notification)
        }
        return toolInstance.copy(tool = tool.copy(extensions = newExtensions))
    }

    /**
     * Replaces the VM options on every EnterpriseChannelExtension of the channel. Passing null is
     * how updateToolInstanceWithoutEnterpriseVmOptions resets them.
     */
    fun updateToolInstanceWithEnterpriseVmOptions(
        toolInstance: ToolInstance,
        vmOptions: List<EnterpriseVmOption>?
    ): ToolInstance {
        val channel = toolInstance.channel

        val updatedEnterpriseExtension = channel.extensions.map {
            when (it) {
                is EnterpriseChannelExtension -> it.copyCustomized(enterpriseVmOptions = vmOptions)
                else -> it
            }
        }

        return toolInstance.copy(channel = channel.copy(extensions = updatedEnterpriseExtension))
    }

    fun updateToolInstanceWithoutEnterpriseVmOptions(toolInstance: ToolInstance) =
        updateToolInstanceWithEnterpriseVmOptions(toolInstance, null)

    /**
     * Both plugin lists are written in one copyCustomized call on every
     * EnterpriseChannelExtension, so the disabled and not-disabled lists are always replaced
     * together.
     */
    fun updateToolInstanceWithEnterpriseDisabledPlugins(
        toolInstance: ToolInstance,
        disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
        notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?
    ): ToolInstance {
        val channel = toolInstance.channel

        val updatedEnterpriseExtension = channel.extensions.map {
            when (it) {
                is EnterpriseChannelExtension -> it.copyCustomized(
                    enterpriseDisabledPlugins = disabledPlugins,
                    enterpriseNotDisabledPlugins = notDisabledPlugins
                )

                else -> it
            }
        }

        return toolInstance.copy(channel = channel.copy(extensions = updatedEnterpriseExtension))
    }

    fun updateToolInstanceWithoutEnterpriseDisabledPlugins(toolInstance: ToolInstance) =
        updateToolInstanceWithEnterpriseDisabledPlugins(toolInstance, null, null)

    /**
     * Sets the forced flag of already installed plugins from the policy, keyed by a PluginId built
     * from enterpriseSetting.value. If two entries share an id, associateBy keeps the last one.
     */
    fun updateToolInstanceWithEnterpriseRequiredPlugins(
        toolInstance: ToolInstance,
        autoInstalledPlugins: List<PluginInstallDataV2>
    ): ToolInstance {
        val autoInstalledPluginsByPluginId = autoInstalledPlugins
            .associateBy { PluginId(it.enterpriseSetting.value) }
        val channel = toolInstance.channel

        val updatedEnterpriseExtension = channel.extensions.map {
            when (it) {
                is EnterpriseChannelExtension -> it.copyCustomized(
                    enterpriseInstalledPlugins = it.enterpriseInstalledPlugins.mapNotNull { installedPlugin ->
                        val enterpriseInstalledPlugin =
                            autoInstalledPluginsByPluginId[installedPlugin.pluginId] ?: return@mapNotNull null
                        installedPlugin.copy(forced = enterpriseInstalledPlugin.enterpriseSetting.forced)
                    }
                )

                else -> it
            }
        }

        return toolInstance.copy(channel = channel.copy(extensions = updatedEnterpriseExtension))
    }

    /**
     * With an empty list every lookup misses, so enterpriseInstalledPlugins ends up empty.
     */
    fun updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance: ToolInstance) =
        updateToolInstanceWithEnterpriseRequiredPlugins(toolInstance, emptyList())
}
