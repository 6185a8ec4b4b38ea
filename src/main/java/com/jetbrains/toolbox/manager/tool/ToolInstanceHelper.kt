/*
 * Declares suspend operations that build or refresh tool records from a detected tool instance and
 * the set of available tools. Several inputs and results are nullable, so callers must handle a
 * missing detection and the case where no instance is produced.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance

interface ToolInstanceHelper {

    suspend fun updateToolFromToolBuildAndDetected(current: InstalledTool, newBuild: ToolBuild, detected: DetectedToolInstance?): InstalledTool
    /**
     * The nullable result means callers must handle an update that yields no tool instance at all.
     */
    suspend fun updateToolInstanceFromDetectedAndAvailable(
        current: ToolInstance, detected: DetectedToolInstance?, availableTools: AvailableTools
    ): ToolInstance?

    suspend fun createToolInstanceFromDetected(detected: DetectedToolInstance, availableTools: AvailableTools): ToolInstance?
    suspend fun createInstalledTool(
        detected: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?
    ): InstalledTool
}
