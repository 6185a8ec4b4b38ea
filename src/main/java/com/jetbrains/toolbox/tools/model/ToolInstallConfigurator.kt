package com.jetbrains.toolbox.tools.model

/**
 * Its result may be null instead of a modified instance.
 */
interface ToolInstallConfigurator : ToolConfigurator {
    
    /**
     * This method is invoked for a tool during installation, before
     * the tool is marked as installed.
     *
     * @param instance the channel and the tool being installed.
     * @return the possibly modified instance.
     */
    suspend fun configureAfterInstall(instance: ToolInstance): ToolInstance?
}
