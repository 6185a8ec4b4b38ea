/*
 * Serializable proxy authentication settings that hold only a username, empty by default.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class ProxyAuthSettings(val username: String = "")
