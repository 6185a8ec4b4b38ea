/*
 * Describes what an environment lets tool management do: install, update, uninstall, collect logs,
 * where tools live, which application types and builds are allowed or disallowed, and whether
 * ports may be forwarded. Booleans default to true and lists to empty or null. The companion turns
 * a DTO with nullable fields into a descriptor only when all required fields are present.
 */
package com.jetbrains.toolbox.environment.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class EnvironmentDescriptor(
    val tools: Tools = Tools(),
    val allowPortForwarding: Boolean = true
) {
    /**
     * allowed is nullable while disallowed defaults to empty, so a missing allow list stays
     * distinct from an empty one.
     */
    @Serializable
    data class Tools(
        val allowInstallation: Boolean = true,
        val allowUpdate: Boolean = true,
        val allowUninstallation: Boolean = true,
        val allowLogCollection: Boolean = true,
        val location: Collection<ToolLocation> = listOf(),
        val allowed: Collection<ToolFilter>? = null,
        val disallowed: Collection<ToolFilter> = listOf()
    )

    /**
     * okio's Path needs OkioPathSerializer to be encoded.
     */
    @Serializable
    data class ToolLocation(
        val path: @Serializable(OkioPathSerializer::class) Path,
        val levels: Int = 0
    )

    @Serializable
    data class ToolFilter(
        val type: ApplicationType,
        val builds: Collection<BuildNumber>? = null,
    )

    companion object {
        // Returns null as soon as any required DTO field is missing.
        fun fromDto(dto: EnvironmentDescriptorDto): EnvironmentDescriptor? {
            // Each `?: return null` exits fromDto before construction, so tools present but
            // allowPortForwarding absent yields null, not a default.
            return EnvironmentDescriptor(
                dto.tools?.let(::toolsFromDto) ?: return null,
                dto.allowPortForwarding ?: return null,
            )
        }

        // Only "allowed" may be absent; every other field is required.
        private fun toolsFromDto(dto: EnvironmentDescriptorDto.Tools): Tools? {
            // A missing allowed list maps to null instead of failing; any other missing field
            // fails.
            return Tools(
                dto.allowInstallation ?: return null,
                dto.allowUpdate ?: return null,
                dto.allowUninstallation ?: return null,
                dto.allowLogCollection ?: return null,
                dto.location?.map(::locationFromDto) ?: return null,
                dto.allowed?.map(::toolFilterFromDto),
                dto.disallowed?.map(::toolFilterFromDto) ?: return null,
            )
        }

        /**
         * Copied field for field with no null checks, so a location cannot make conversion fail.
         */
        private fun locationFromDto(dto: EnvironmentDescriptorDto.ToolLocation): ToolLocation =
            ToolLocation(
                dto.path,
                dto.levels,
            )

        private fun toolFilterFromDto(dto: EnvironmentDescriptorDto.ToolFilter): ToolFilter =
            ToolFilter(
                dto.type,
                dto.builds,
            )
    }
}
