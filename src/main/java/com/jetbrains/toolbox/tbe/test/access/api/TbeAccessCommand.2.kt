package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.tools.model.UpdateFilter
import kotlinx.serialization.Serializable

/**
 * Subclasses are encoded polymorphically, tagged with their fully qualified name by default, so
 * renaming or moving one breaks decoding on the other side.
 */
@Serializable
sealed class TbeAccessCommand {

    /**
     * Triggers the Toolbox App to authorize the remote user on a given agent.
     *
     * @param connection The connection representing the agent to authorize.
     * @param accountData accountData of toolbox user to be used for login on agent
     */
    @Serializable
    data class AuthorizeOnAgent(
        val connection: Connection,
        val accountData: AccountData,
    ) : TbeAccessCommand()

    /**
     * Field-less commands are sent as just their type tag.
     */
    @Serializable
    data object AwaitJoinTBE : TbeAccessCommand()

    @Serializable
    data object CheckForUpdates : TbeAccessCommand()

    /**
     * Triggers the change of IDE update quality.
     *
     * @param id The ID of the IDE to change quality for.
     * @param updateFilter The new quality filter.
     */
    @Serializable
    data class ChangeIdeUpdateQuality(val id: IdeId, val updateFilter: UpdateFilter) : TbeAccessCommand()

}
