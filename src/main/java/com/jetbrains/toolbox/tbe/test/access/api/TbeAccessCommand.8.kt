package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * Sealed and serializable, so each command is encoded with a class discriminator naming its
 * subclass.
 */
@Serializable
sealed class TbeAccessCommand {
    @Serializable
    data class GetCodeCanvasSshConnectionCommand(val devEnvId: String) : TbeAccessCommand()

    @Serializable
    data class GetCodeCanvasSshKeys(val devEnvId: String) : TbeAccessCommand()

    @Serializable
    data object GetHandledUrls : TbeAccessCommand()

    @Serializable
    data object GetDownloadCacheSize : TbeAccessCommand()
}
