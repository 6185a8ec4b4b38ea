/*
 * JSON shape of the organization reply; a null logoId skips the logo request.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import kotlinx.serialization.Serializable

@Serializable
data class SpaceportOrganizationDetails(val name: String, val logoId: String?)
