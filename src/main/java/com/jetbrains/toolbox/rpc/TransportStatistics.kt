/*
 * Running byte totals for one transport, both starting at zero.
 */
package com.jetbrains.toolbox.rpc

data class TransportStatistics(
  val bytesSent: Long = 0,
  val bytesReceived: Long = 0,
)
