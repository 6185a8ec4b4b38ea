/*
 * Serializable connection details: host, port, user name and the path to a private key, not the
 * key itself.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class Connection (
    val hostAddress: String,
    val port: Int,
    val userName: String,
    val pathToPrivateKey: String,
)
