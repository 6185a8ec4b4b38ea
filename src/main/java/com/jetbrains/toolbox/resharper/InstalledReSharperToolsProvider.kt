package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperTool

interface InstalledReSharperToolsProvider {
  fun getInstalledTools(): Set<ReSharperTool>
}
