/*
 * Serializable profile payload, a username plus a ProfileName, read by queryAccount.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import kotlinx.serialization.Serializable

@Serializable
data class SpaceportProfileDetails(val username: String, val name: ProfileName)
