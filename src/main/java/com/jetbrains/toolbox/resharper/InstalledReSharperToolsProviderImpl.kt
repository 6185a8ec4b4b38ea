package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.resharper.model.getReSharperExtension
import com.jetbrains.toolbox.tools.model.InstalledTool

class InstalledReSharperToolsProviderImpl(
  private val toolManagerProvider: ToolManagerProvider,
) : InstalledReSharperToolsProvider {

  /**
   * Lazy, so the provider is only read on the first getInstalledTools call.
   */
  private val toolManager: ToolManager by lazy {
    toolManagerProvider.toolManager
  }

  override fun getInstalledTools(): Set<ReSharperTool> {
    return buildSet {
      // Reads the current model snapshot on each call; entries without an installed tool or an
      // extension are skipped.
      toolManager.model.value.forEach { state ->
        val installedTool = state.value.tool as? InstalledTool
        val reSharperExtension = installedTool?.getReSharperExtension()
        if (installedTool != null && reSharperExtension != null) {
          add(createReSharperTool(reSharperExtension, installedTool, state.value.channel.installationDirectory))
        }
      }
    }
  }
}
