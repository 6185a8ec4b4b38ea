/*
 * Serializable record of a pending deletion: its message and scheduled Datetime.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DelayedDeletionData(val deletionMessage: String, val deleteAt: Datetime)
