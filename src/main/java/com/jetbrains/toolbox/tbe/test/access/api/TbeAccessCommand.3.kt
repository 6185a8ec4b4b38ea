package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
sealed class TbeAccessCommand {

	@Serializable
	data class CheckIfUpdateAvailable(val id: IdeId) : TbeAccessCommand()

	@Serializable
	data class CheckIfDowngradeAvailable(val id: IdeId) : TbeAccessCommand()

	@Serializable
	data object CheckIfJoinedTBE : TbeAccessCommand()

	@Serializable
	data object CheckIfToolboxVersionRestricted : TbeAccessCommand()

}
