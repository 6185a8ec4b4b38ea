package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.ExeIconProvider
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import com.jetbrains.toolbox.resharper.model.getReSharperExtension
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.model.ChildTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Refresh handler that sets the child tools of a ReSharper tool based on
 * the installed Visual Studio instances and the installed .NET tools.
 */
@VisibleForTesting
class ReSharperRefreshHandler(
    private val dotNetToolDetector: DotNetToolDetector,
    private val visualStudioDetector: VisualStudioDetector,
    private val iconProvider: ExeIconProvider
) : ToolRefreshHandler {

    /**
     * Detects all Visual Studio instances which have a corresponding ReSharper
     * .NET tool installed, followed by all other known ReSharper .NET tools.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // Only tools with a ReSharper extension are handled
        val extension = toolInstance.tool.getReSharperExtension() ?: return toolInstance
        val toolHive = extension.hive

        // Detect all installed .NET tools, including ReSharper .NET tools.
        val allTools = dotNetToolDetector.detectInstalledDotNetTools()
        // Hive equality is exact, so a null hive matches only tools whose hive is also null.
        // Sorting by short name keeps the list order stable between refreshes.
        val knownTools = allTools
            .filter { it.hive == toolHive }
            .mapNotNull { it.tool as? InstalledDotNetTool.Tool.Known }
            .sortedBy { it.shortName }
        Logger.info("${knownTools.size} known ReSharper tool(s) found with hive='$toolHive'")

        // Detect Visual Studio instances that have the ReSharper platform tool
        // installed with a matching hive and wave.
        val vsInstances = getVisualStudioInstances(allTools, extension)
        val vsChildTools = vsInstances
            .map { vsInstance ->
                ChildTool(
                    vsInstance.displayName,
                    iconProvider.getExeIcon(vsInstance.executablePath),
                    vsInstance.executablePath,
                    if (toolHive.isNullOrEmpty()) emptyList() else listOf("/RootSuffix", toolHive)
                )
            }

        val knownChildTools = knownTools
            .map { known ->
                ChildTool(
                    known.shortName,
                    iconProvider.getExeIcon(known.executable),
                    known.executable,
                    known.arguments
                )
            }

        // VS instances come before all others.
        val childTools = vsChildTools + knownChildTools
        // The detected list replaces any earlier child tools instead of being merged with them.
        return toolInstance.copy(
            tool = toolInstance.tool.copy(
                childTools = childTools
            )
        )
    }

    /**
     * Detects all Visual Studio instances which have a corresponding ReSharper
     * .NET tool installed.
     * @param allTools - all installed .NET tools.
     * @param extension - the ReSharper extension of the parent tool.
     */
    private fun getVisualStudioInstances(allTools: Set<InstalledDotNetTool>, extension: ReSharperToolExtension): List<VisualStudioInstance> {
        val toolHive = extension.hive
        val activeBuild = extension.activeBuild
        // Null when there is no active build or its major version is not an integer. Then only
        // platform tools with a null wave match.
        val toolWave = activeBuild?.majorVersion()?.toIntOrNull()
        val reSharperExtensionTools = allTools
            .filter { it.tool is InstalledDotNetTool.Tool.ReSharperPlatform }

        val allVsInstances = visualStudioDetector.detectVisualStudioInstances()
        val hiveVsInstances = allVsInstances
            .filter { it.hive == toolHive }
        val vsInstances = hiveVsInstances
            .filter { vsInstance ->
                val prefix = vsInstance.instanceId?.let { "_$it" } ?: ""
                // The platform tool's hive is the Visual Studio hive with "_" and the instance id
                // in front, or the bare hive when there is no instance id. For example, instance
                // id "a1" and hive "Exp" give "_a1Exp".
                val hiveToMatch = prefix + vsInstance.hive
                reSharperExtensionTools.any { it.hive == hiveToMatch && it.wave == toolWave }
            }
            .sortedByDescending { it.version }
        Logger.info("${allVsInstances.size} Visual Studio instance(s) found " +
            "=> ${hiveVsInstances.size} instance(s) with hive='$toolHive' " +
            "=> ${vsInstances.size} instance(s) with installed ReSharper extension")

        return vsInstances
    }

    companion object
}
