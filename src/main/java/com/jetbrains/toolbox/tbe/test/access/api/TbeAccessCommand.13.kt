package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * Subclasses encode with their fully qualified name as type discriminator, so renaming or moving
 * one changes the wire format.
 */
@Serializable
sealed class TbeAccessCommand {

    @Serializable
    data class Login(val accountData: AccountData) : TbeAccessCommand()

    @Serializable
    data object Logout : TbeAccessCommand()

    @Serializable
    data object ListIdes : TbeAccessCommand()

    @Serializable
    data object ListInstalledIdes : TbeAccessCommand()

    @Serializable
    data class ListIdeVersions(val id: IdeId) : TbeAccessCommand()

}
