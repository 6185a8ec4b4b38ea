/*
 * Serializable value pairing a quality name with an integer order.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Quality(val name: String, val order: Int)
