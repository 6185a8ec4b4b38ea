/*
 * Models a tool's lifecycle as a serializable sealed hierarchy in which every state exposes the
 * tool it concerns. Installation-preparation states belong to the UninitializedState group.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface State {
    val tool: EphemeralTool


    @Serializable
    sealed interface UninitializedState : State {

    }


    @Serializable
    data class PrepareInstallation(
        val toolId: ApplicationType,
        val versionName: String?,
        val buildNumber: BuildNumber,
        val source: InstallSource,
        @Serializable(OkioPathSerializer::class) val installationDirectory: Path?,
        val isUnmanaged: Boolean,
        val channelId: ChannelId,
    ) : State, UninitializedState {
        /**
         * Computed on each read rather than stored, so it is not serialized. It carries only the
         * id and build number, with blank name and version even when versionName is set.
         */
        override val tool: EphemeralTool
            get() = InstallingTool(
                toolId = toolId,
                toolName = "",
                versionName = "",
                buildNumber = buildNumber,
                ordinalBuildNumber = null,
                icon = null
            )
    }

    /**
     * A failed preparation keeps its tool and a localizable reason. It counts both as a terminal
     * channel state and as still uninitialized.
     */
    @Serializable
    data class PrepareInstallationFailed(
        override val tool: EphemeralTool,
        val reason: LocalizableString
    ) : ChannelState.Terminal, UninitializedState {
    }

    object Factory {

    }
}
