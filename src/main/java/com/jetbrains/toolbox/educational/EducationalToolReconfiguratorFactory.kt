/*
 * Creates an EducationalToolReconfigurator for each course request, handing it the plugin
 * installer, process launcher and uninstaller that this factory holds.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher

class EducationalToolReconfiguratorFactory(
    private val jetBrainsAcademyPluginInstaller: JetBrainsAcademyPluginInstaller,
    private val processLauncher: ProcessLauncher,
    private val toolUninstaller: ToolUninstaller,
) {
    /**
     * Each call builds a new reconfigurator, and every one of them shares the same three
     * collaborator instances.
     */
    fun createToolReconfigurator(openCourseRequest: OpenCourseRequest) =
        EducationalToolReconfigurator(
            jetBrainsAcademyPluginInstaller,
            processLauncher,
            toolUninstaller,
            openCourseRequest
        )
}
