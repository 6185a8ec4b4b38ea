/*
 * Runs at install time to attach IntelliJ data from the build being installed to an InstalledTool.
 * It returns the tool unchanged when its IntelliJ extension already has config directories or when
 * the build carries no IntelliJ properties. Otherwise it returns a copy whose extension list holds
 * a rebuilt or newly appended IntelliJToolExtension. It reports HIGH as its installer priority.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller

class IntelliJToolInstaller : ToolInstaller {
    override suspend fun install(installedTool: InstalledTool, channelState: ChannelState.Installing): InstalledTool {
        val intellijExtension = installedTool.intellijExtension
        // An extension whose config directories are already set is kept as is, so a repeated
        // install changes nothing here.
        if (intellijExtension?.defaultConfigDirectories != null) return installedTool

        val intelliJProperties = channelState.build.build.intelliJProperties ?: return installedTool
        val intelliJToolProperties = channelState.build.tool.intelliJProperties

        // Replace an existing IntelliJ extension, or append a new one filled from the build properties
        val intellijExtensions = if (installedTool.extensions.any { it is IntelliJToolExtension }) {
            installedTool.extensions.map {
                when (it) {
                    is IntelliJToolExtension -> IntelliJToolExtension(
                        intelliJProperties.defaultConfigDirectories,
                        productCode = it.productCode ?: intelliJToolProperties?.productCode
                    )

                    else -> it
                }
            }
        } else {
            installedTool.extensions + IntelliJToolExtension(
                intelliJProperties.defaultConfigDirectories,
                productCode = intelliJToolProperties?.productCode
            )
        }
        return installedTool.copy(extensions = intellijExtensions)
    }

    override val priority: ToolInstaller.Priority
        get() = ToolInstaller.Priority.HIGH
}
