/*
 * Pairs the user-selected plugin channel with an optional server-defined one.
 */
package com.jetbrains.toolbox.enterprise.plugins

data class EnterpriseSubscriptionChannels(
  val selectedChannel: EnterprisePluginChannel,
  val serverDefinedChannel: EnterprisePluginChannel?
)
