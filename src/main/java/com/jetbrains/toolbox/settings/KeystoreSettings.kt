/*
 * Serializable keystore location and password; input must supply both fields to decode.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class KeystoreSettings(
    val location: String,
    val password: String,
)
