package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.platform.ui.images.Image

/**
 * What the plugin list shows for every plugin, available or installed.
 */
interface PluginViewState {
  val id: PluginId
  val name: String
  val icon: Image?
  val bundled: Boolean
  val actionProgress: ActionProgress?
}
