/*
 * Immutable view state for an available plugin: the shared PluginViewState fields plus its
 * description, with a named empty companion that extension factories can attach to.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.platform.ui.images.Image

data class AvailablePluginViewState(
  override val id: PluginId,
  override val name: String,
  val description: PluginDescription,
  override val icon: Image?,
  override val bundled: Boolean,
  override val actionProgress: ActionProgress?,
) : PluginViewState {
  companion object Factory
}
