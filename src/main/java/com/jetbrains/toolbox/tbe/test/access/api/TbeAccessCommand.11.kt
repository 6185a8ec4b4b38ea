package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * Sealed and serializable, so each subclass is encoded with its class name as discriminator;
 * renaming or moving one changes the wire format.
 */
@Serializable
sealed class TbeAccessCommand {

    /**
     * Installs IDE on local instance of TBE.
     */
    @Serializable
    data class InstallIde(val id: IdeId, val version: String? = null) : TbeAccessCommand()

    /**
     * Installs IDE on remote instance of TBE described by [connection].
     */
    @Serializable
    data class InstallRemoteIde(
        val connection: Connection,
        val ideId: IdeId,
        val qualityName: String,
    ) : TbeAccessCommand()

    /**
     * Checks if CodeCanvas plugin is authorized.
     */
    @Serializable
    data object IsCodeCanvasPluginAuthorized : TbeAccessCommand()

}
