package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.extensions.addFragmentParameter
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import java.net.URI

fun URI.addRemoteIdentity(devEnvironmentName: String): URI {
  // Greedy match drops everything up to the last '@', so "user@host" becomes "host"; names without
  // '@' stay whole.
  val remoteIdentity = devEnvironmentName.replace("(.*)@".toRegex(), "")
  return addFragmentParameter("remoteId", remoteIdentity)
}

fun URI.addPluginIdentity(pluginId: String): URI {
  // 'spaceport' is reported as 'codecanvas'
  val pluginType = if (pluginId == "spaceport") "codecanvas" else pluginId
  if (FusFieldDescriptions.isAllowedPluginId(pluginType)) {
    return addFragmentParameter("type", pluginType)
  }
  return this
}
