/*
 * Serializable host, user and port describing a connection target.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Connection(val host: String, val user: String, val port: Int)
