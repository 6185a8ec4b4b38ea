package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.resharper.model.ReSharperTool

interface HiveManager {
    /**
     * Returns the hive name stored for the tool's extension, assigning and storing one if none
     * exists.
     */
    suspend fun getOrUpdateHive(tool: ReSharperTool): String
}
