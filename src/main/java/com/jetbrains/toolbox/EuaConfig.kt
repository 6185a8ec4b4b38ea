/*
 * Serializable names for a Java prefs key, a registry key and a file, plus an EAP flag.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class EuaConfig(
    val javaPrefsKeyName: String,
    val registryKeyName: String,
    val fileName: String,
    val isEap: Boolean,
)
