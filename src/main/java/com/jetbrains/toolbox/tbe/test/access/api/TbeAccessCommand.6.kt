package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * Encoded polymorphically, so renaming or moving a subclass changes its serialized type name.
 */
@Serializable
sealed class TbeAccessCommand {

    @Serializable
    data class CreateRemoteSshEnvironment(val connection: Connection) : TbeAccessCommand()

    @Serializable
    data class DeleteCodeCanvasDevEnv(val devEnvId: String) : TbeAccessCommand()

    @Serializable
    data class Downgrade(val id: IdeId) : TbeAccessCommand()

}
