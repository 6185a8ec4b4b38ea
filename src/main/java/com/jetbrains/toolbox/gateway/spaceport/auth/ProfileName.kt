/*
 * Serializable first and last name; decoding needs both, since neither has a default.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import kotlinx.serialization.Serializable

@Serializable
data class ProfileName(val firstName: String, val lastName: String)
