/*
 * Serializable record of three Int resource amounts: milliCpus, memoryMb and volumeGb.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Resources(val milliCpus: Int, val memoryMb: Int, val volumeGb: Int)
