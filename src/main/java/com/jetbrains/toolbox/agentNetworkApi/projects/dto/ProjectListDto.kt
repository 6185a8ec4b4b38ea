/*
 * Holds a serializable list of projects together with the launch methods available for them, and
 * rolls up the image ids they reference. Each project and launch method that implements
 * ContainsDataId reports its own icons through allDataIds. The top-level allDataIds then merges
 * those sets. It is computed once, when the object is built.
 */
package com.jetbrains.toolbox.agentNetworkApi.projects.dto

import com.jetbrains.toolbox.agentNetworkApi.data.dto.ContainsDataId
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.data.dto.collectDataIdsFrom
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ProjectListDto(
    val projects: List<Project>,
    val launchMethods: List<LaunchMethod>,
) : ContainsDataId {

    /**
     * Launch methods are filtered to ContainsDataId first because only InstalledToolLaunchMethod
     * carries an icon. AvailableToolLaunchMethod instances add nothing to this set.
     */
    override val allDataIds: Set<DataIdDto> = collectDataIdsFrom(
        projects,
        launchMethods.filterIsInstance<ContainsDataId>()
    )

    object Factory

    @Serializable
    data class Project(
        val id: String,
        val name: String,
        val location: String,
        val paths: List<String>,
        val lightIcon: DataIdDto.ImageIdDto?,
        val darkIcon: DataIdDto.ImageIdDto?,
        val lastModified: Instant,
        val launchMethods: List<Int>,
        val deleted: Boolean,
    ) : ContainsDataId {
        /**
         * setOfNotNull drops absent icons, so a project with neither icon yields an empty set.
         */
        override val allDataIds = setOfNotNull(lightIcon, darkIcon)

        object Factory
    }

    @Serializable
    sealed interface LaunchMethod {
        val launchMethodId: String

        object Factory
    }

    @Serializable
    data class AvailableToolLaunchMethod(
        override val launchMethodId: String,

        val toolId: ApplicationType,
        val name: String,
    ) : LaunchMethod

    @Serializable
    data class InstalledToolLaunchMethod(
        override val launchMethodId: String,

        val channelId: RemoteChannelId,
        val toolId: ApplicationType,
        val name: String,
        val icon: DataIdDto.ImageIdDto?,
    ) : LaunchMethod, ContainsDataId {
        /**
         * Null when the tool has no icon, giving an empty set.
         */
        override val allDataIds: Set<DataIdDto.ImageIdDto> = setOfNotNull(icon)
    }
}
