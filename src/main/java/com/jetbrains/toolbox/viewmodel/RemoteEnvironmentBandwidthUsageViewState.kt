/*
 * Speed and running byte totals of one environment's traffic, down and up.
 */
package com.jetbrains.toolbox.viewmodel

data class RemoteEnvironmentBandwidthUsageViewState(val downSpeedBytes: Double, val upSpeedBytes: Double, val downBytesTotal: Long, val upBytesTotal: Long)
