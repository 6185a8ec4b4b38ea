/*
 * Holds a serializable snapshot of one provider environment: its projects, and the ways they can
 * be launched, either through a tool that is only available or through one installed on a remote
 * channel. kotlinx.serialization encodes the whole tree, with icons passed through
 * PersistentImageIdSerializer and launch methods written polymorphically through the sealed
 * interface.
 */
package com.jetbrains.toolbox.gateway.project.model

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.PersistentImageIdSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Keyed by the providerId and environmentId pair; projects and launchMethods are plain lists, so
 * their order and any duplicates are kept as given.
 */
@Serializable
data class CachedEnvironmentDto(
    val providerId: String,
    val environmentId: String,
    val projects: List<Project>,
    val launchMethods: List<LaunchMethod>,
) {

    /**
     * Both icons may be null. Because deleted defaults to false, encoded data without that key
     * decodes as a project that is not deleted.
     */
    @Serializable
    data class Project(val id: String, val name: String, val location: String, val paths: List<String>,
                       @Serializable(with = PersistentImageIdSerializer::class) val lightIcon: ImageId?,
                       @Serializable(with = PersistentImageIdSerializer::class) val darkIcon: ImageId?,
                       val lastModified: Instant,
                       val launchMethods: List<Int>,
                       val deleted: Boolean = false) {
        object Factory
    }

    /**
     * Since the interface is sealed, only the two classes below can implement it.
     * kotlinx.serialization records which one each list element is, so it decodes back to the
     * right type.
     */
    @Serializable
    sealed interface LaunchMethod {
        object Factory
    }

    @Serializable
    data class AvailableToolLaunchMethod(
        val launchMethodId: String,
        val toolId: ApplicationType,
        val name: String
    ) : LaunchMethod

    /**
     * Unlike the available variant, this one also carries a channelId and an optional icon.
     */
    @Serializable
    data class InstalledToolLaunchMethod(
        val launchMethodId: String,
        val channelId: RemoteChannelId,
        val toolId: ApplicationType,
        val name: String,
        @Serializable(with = PersistentImageIdSerializer::class) val icon: ImageId?
    ) : LaunchMethod

    object Factory
}
