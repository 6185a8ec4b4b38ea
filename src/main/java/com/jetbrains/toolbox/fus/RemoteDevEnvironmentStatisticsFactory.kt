/*
 * Creates a new FusFieldDescriptions.RemoteDevEnvironmentStatistics with default arguments each
 * time it is invoked.
 */
package com.jetbrains.toolbox.fus

private object RemoteDevEnvironmentStatisticsFactory : () -> FusFieldDescriptions.RemoteDevEnvironmentStatistics {

  override fun invoke(): FusFieldDescriptions.RemoteDevEnvironmentStatistics = FusFieldDescriptions.RemoteDevEnvironmentStatistics()
}
