package com.jetbrains.toolbox.tools.model

interface ToolInstaller {

    /**
     * Performs the installation of this tool.
     */
    suspend fun install(tool: InstalledTool, installing: ChannelState.Installing): InstalledTool?

    /**
     * Indicates the priority of the installer in relation to other installers.
     */
    val priority: Priority
        get() = Priority.DEFAULT

    /**
     * Unlike configurator priorities, there is no HIGHEST level.
     */
    enum class Priority { HIGH, DEFAULT, LOW }
}
