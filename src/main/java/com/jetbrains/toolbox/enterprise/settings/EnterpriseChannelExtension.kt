/*
 * Holds enterprise provisioning data attached to a toolbox channel and serializes it under the
 * "enterprise" name. That data is VM options, disabled and not-disabled plugins, installed plugins
 * and an unmanaged flag. VM options are written in two forms: a provisionable list, and a legacy
 * list that keeps only add operations. When read back, the provisionable list is preferred.
 * Extension accessors on Channel pick the first such extension from a channel's extensions.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.jetbrains.toolbox.tools.model.Channel

/**
 * The private primary constructor takes both VM option lists so deserialization can fill either
 * one. Other code builds through the secondary constructor, which derives the legacy list itself.
 */
@SerialName(value = "enterprise")
@Serializable
class EnterpriseChannelExtension private constructor(
    @SerialName(value = "enterprise_vmoptions_settings")
    private val oldEnterpriseVmOptions: List<EnterpriseSetting>? = null,
    @SerialName(value = "enterprise_provisionable_vmoptions_settings")
    private val provisionableEnterpriseVmOptions: List<EnterpriseVmOption>? = null,
    @SerialName(value = "enterprise_disabled_plugins")
    val enterpriseDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
    @SerialName(value = "enterprise_not_disabled_plugins")
    val enterpriseNotDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
    @SerialName(value = "enterprise_installed_plugins")
    val enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),
    @SerialName(value = "is_unmanaged")
    val isUnmanaged: Boolean = false
) : ChannelExtension {

    // Also stores the add operations in the legacy setting format
    constructor(
        enterpriseVmOptions: List<EnterpriseVmOption>? = null,
        enterpriseDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
        enterpriseNotDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
        enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),
        isUnmanaged: Boolean = false
    ) : this(
        oldEnterpriseVmOptions = enterpriseVmOptions?.filter { it.provisionMode.isAddOperation }?.map {
            // Entries whose mode is not an add operation are dropped, so the legacy list never
            // records them. isForced becomes the setting's forced flag, and the third argument is
            // always null.
            EnterpriseSetting(
                it.option.value, it.provisionMode.isForced, null
            )
        },
        provisionableEnterpriseVmOptions = enterpriseVmOptions,
        enterpriseDisabledPlugins,
        enterpriseNotDisabledPlugins,
        enterpriseInstalledPlugins,
        isUnmanaged
    )

    /**
     * Data without the provisionable list is rebuilt from legacy entries: forced maps to
     * ADD_PERMANENTLY, otherwise ADD_ONCE. The result is null when both lists are null.
     */
    val enterpriseVmOptions: List<EnterpriseVmOption>?
        get() = provisionableEnterpriseVmOptions ?: oldEnterpriseVmOptions?.map {
            EnterpriseVmOption(
                VmOptionValue(it.value),
                provisionMode = if (it.forced) ProvisionMode.ADD_PERMANENTLY else ProvisionMode.ADD_ONCE
            )
        }

    /**
     * Goes through the secondary constructor, so the legacy list is regenerated from the given VM
     * options rather than copied.
     */
    fun copyCustomized(
        enterpriseVmOptions: List<EnterpriseVmOption>? = this.enterpriseVmOptions,
        enterpriseDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = this.enterpriseDisabledPlugins,
        enterpriseNotDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = this.enterpriseNotDisabledPlugins,
        enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = this.enterpriseInstalledPlugins,
        isUnmanaged: Boolean = this.isUnmanaged
    ): EnterpriseChannelExtension = EnterpriseChannelExtension(
        enterpriseVmOptions,
        enterpriseDisabledPlugins,
        enterpriseNotDisabledPlugins,
        enterpriseInstalledPlugins,
        isUnmanaged
    )
}

/**
 * Returns null when the channel holds no such extension. If there are several, only the first
 * counts.
 */
val Channel.enterprise: EnterpriseChannelExtension?
  get() = extensions.filterIsInstance<EnterpriseChannelExtension>().firstOrNull()

/**
 * JvmName keeps this function from clashing on the JVM with the property getter above, which also
 * compiles to getEnterprise.
 */
@JvmName("enterpriseOf")
fun Channel.getEnterprise(): EnterpriseChannelExtension? = enterprise
