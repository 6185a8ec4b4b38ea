package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * Serialized subtype names default to qualified class names, so renaming or moving a command
 * changes the wire format.
 */
@Serializable
sealed class TbeAccessCommand {
    @Serializable
    data object GetUserAgreementConfig : TbeAccessCommand()

    @Serializable
    data object GetUserAgreement : TbeAccessCommand()

    @Serializable
    data class GetInstalledIdeInfo(val id: IdeId) : TbeAccessCommand()

    @Serializable
    data object GetInstalledPlugins : TbeAccessCommand()

    @Serializable
    data object GetToolboxInfo : TbeAccessCommand()

}
