package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

// Sealed hierarchy of access commands: subtypes either carry a single value
// or are plain singletons.
@Serializable
sealed class TbeAccessCommand {

    @Serializable
    data object ForceLogsFlush : TbeAccessCommand()

    @Serializable
    data object GetAppState : TbeAccessCommand()


    @Serializable
    data class EnableStatistics(val enabled: Boolean)  : TbeAccessCommand()


    @Serializable
    data object ExitToolbox : TbeAccessCommand()


    @Serializable
    data class GetCodeCanvasLoginUrl(val host: String) : TbeAccessCommand()

}
