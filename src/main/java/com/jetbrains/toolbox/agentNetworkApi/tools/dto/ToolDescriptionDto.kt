/*
 * Describes one tool for transfer as a serializable value: its identity, version and build,
 * current lifecycle state, launch command, licensing, links and optional child tools. The nested
 * StateDto is a sealed hierarchy, so each state carries only the extra fields it needs while all
 * of them share a title and two flags. The class also implements ContainsDataId by gathering data
 * ids from its icon, child tools and change options when it is built.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class ToolDescriptionDto(
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val buildNumber: BuildNumber,
    val state: StateDto,
    val executable: String?,
    val arguments: List<String>?,
    val changeOptions: ChangeOptionsDescriptionDto,
    val icon: DataIdDto.ImageIdDto?,
    val enterprise: EnterpriseDto?,
    val reSharper: ReSharperDto?,
    val childTools: List<ChildToolDto>?,
    val whatsNewAvailable: Boolean,
    val otherVersionsAreAvailable: Boolean,
    val additionalLinks: List<ProductOverviewAdditionalLink>,
    val releaseDate: LocalDateTime?,
    val licenseInfo: LicenseInfo?,
    val vendor: String?,
    val isUnmanaged: Boolean?,
) : ContainsDataId {
    /**
     * Computed once in the constructor, so it is not part of equals, hashCode or the copy
     * parameters; copy runs the constructor again and so gathers ids from the new values.
     */
    override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(icon, childTools, changeOptions)

    /**
     * Every variant repeats the same three members, so kotlinx serialization tells the variants
     * apart with its class discriminator rather than by their fields.
     */
    @Serializable
    sealed interface StateDto {
        val title: LocalizableStringDto
        val isInstalled: Boolean
        val isCancelable: Boolean

        @Serializable
        data class Idle(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : StateDto

        @Serializable
        data class Refreshing(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : StateDto

        // Unlike Terminal, this variant always requires a reason.
        @Serializable
        data class UpdatePending(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: LocalizableStringDto,
        ) : StateDto

        // Only this variant links to a progress entry and says whether the tool can still be
        // launched; both progressState and configurator may be null.
        @Serializable
        data class Updating(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val isLaunchable: Boolean,
            val configurator: LocalizableStringDto?,
            val progressState: NetworkProgressId?,
        ) : StateDto

        @Serializable
        data class ConfigurationPending(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : StateDto

        @Serializable
        data class Uninstalling(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
        ) : StateDto

        // The reason is nullable, so a terminal state can be reported without any explanation.
        @Serializable
        data class Terminal(
            override val title: LocalizableStringDto,
            override val isInstalled: Boolean,
            override val isCancelable: Boolean,
            val reason: LocalizableStringDto?,
        ) : StateDto
    }
}
