package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChannelState : State {

    /**
     * Marker interface with no members; states opt in by implementing it.
     */
    interface Cancelable

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    interface Measurable {
        val progress: ActionProgress
    }

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }


    /**
     * Tool is being downloaded
     */
    @Serializable
    data class Downloading(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild
    ) : ChannelState, Cancelable, HasTargetBuild, Measurable {
        /**
         * Not serialized, so a decoded Downloading restarts at progress 0; kotlinx.serialization
         * needs this default to skip the field.
         */
        @Transient
        override val progress: ActionProgress =
            ActionProgress(0, trl("Downloading…"))
    }

}
