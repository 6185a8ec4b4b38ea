/*
 * Builds the environment descriptor by layering the source's DTO values over built-in defaults.
 * The default flow and the source flow are merged through combineStates, and each merge calls
 * overriddenBy, which keeps a default field wherever the source leaves it null.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.MutableStateFlow

internal class EnvironmentDescriptorProviderImpl(source: EnvironmentDescriptorSource) : EnvironmentDescriptorProvider {

    private val defaultDescriptor = MutableStateFlow(EnvironmentDescriptor())

    override val descriptor = defaultDescriptor.combineStates(source.descriptor) { default, file ->
        default.overriddenBy(file)
    }

    private fun EnvironmentDescriptor.overriddenBy(descriptor: EnvironmentDescriptorDto?): EnvironmentDescriptor {
        // A null source descriptor means there are no overrides, so the defaults pass through
        // unchanged.
        if (descriptor == null) return this

        return EnvironmentDescriptor(
            allowPortForwarding = descriptor.allowPortForwarding ?: allowPortForwarding,
            tools = tools.overriddenBy(descriptor.tools)
        )
    }

    private fun EnvironmentDescriptor.Tools.overriddenBy(tools: EnvironmentDescriptorDto.Tools?): EnvironmentDescriptor.Tools {
        // Each non-null value wins, field by field; for example, a source that sets only
        // allowUpdate = false yields the defaults with just allowUpdate turned off.
        if (tools == null) return this

        return EnvironmentDescriptor.Tools(
            allowInstallation = tools.allowInstallation ?: allowInstallation,
            allowUpdate = tools.allowUpdate ?: allowUpdate,
            allowUninstallation = tools.allowUninstallation ?: allowUninstallation,
            allowLogCollection = tools.allowLogCollection ?: allowLogCollection,
            allowed = tools.allowed?.map { dto -> dto.convert() } ?: allowed,
            disallowed = tools.disallowed?.map { dto -> dto.convert() } ?: disallowed,
            location = tools.location?.map { dto ->
                EnvironmentDescriptor.ToolLocation(
                    path = dto.path,
                    levels = dto.levels
                )
            } ?: location
        )
    }

    private fun EnvironmentDescriptorDto.ToolFilter.convert(): EnvironmentDescriptor.ToolFilter =
        EnvironmentDescriptor.ToolFilter(type = type, builds = builds)

}
