package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.serialization.Serializable

@Serializable
sealed class TbeAccessCommand {

    @Serializable
    data object CompleteTechnicalOnboarding : TbeAccessCommand()

    @Serializable
    data class CreateCodeCanvasDevEnv(val templateId: String) : TbeAccessCommand()

    /**
     * Connection and ChannelId must also be serializable.
     */
    @Serializable
    data class CollectRemoteLogs(val connection: Connection, val backendChannelId: ChannelId) : TbeAccessCommand()
}
