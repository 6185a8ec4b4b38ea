package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * Subclass names become the serialized type discriminator, so renaming or moving one changes the
 * wire format.
 */
@Serializable
sealed class TbeAccessCommand {

    @Serializable
    data class RunIde(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data class RunIdeInRemoteDev(val connection: Connection, val ideId: IdeId, val projectPath: String?) : TbeAccessCommand()

    @Serializable
    data object ShowWindow : TbeAccessCommand()

}
