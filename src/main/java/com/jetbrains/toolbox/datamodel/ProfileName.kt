/*
 * Serializable pair of first and last name, nested in SpaceProfileDetails.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProfileName(val firstName: String, val lastName: String)
