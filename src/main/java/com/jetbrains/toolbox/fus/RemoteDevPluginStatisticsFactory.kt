/*
 * Creates a new FusFieldDescriptions.RemoteDevPluginStatistics with default arguments each time it
 * is invoked.
 */
package com.jetbrains.toolbox.fus

private object RemoteDevPluginStatisticsFactory : () -> FusFieldDescriptions.RemoteDevPluginStatistics {

  override fun invoke(): FusFieldDescriptions.RemoteDevPluginStatistics = FusFieldDescriptions.RemoteDevPluginStatistics()
}
