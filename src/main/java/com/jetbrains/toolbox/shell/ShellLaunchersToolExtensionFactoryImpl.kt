/*
 * Picks a unique shell launcher name for a tool. It resolves a base name, returning null when none
 * resolves. It then gathers installed launcher names that start with that base, with ".cmd"
 * stripped, and takes the first free candidate among baseName, baseName1, baseName2 and so on.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolver
import com.jetbrains.toolbox.tools.model.AvailableTool
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class ShellLaunchersToolExtensionFactoryImpl(
    private val defaultNameResolver: ShellLauncherDefaultNameResolver,
    private val toolProvider: InstalledToolProvider,
) : ShellLaunchersToolExtensionFactory {

    override fun createFrom(availableTool: AvailableTool): ShellLauncherToolExtension? {
        val baseName = defaultNameResolver.resolveDefaultName(availableTool) ?: return null

        val installedTools = toolProvider.getInstalledTools()

        // Stripping ".cmd" makes a Windows launcher such as "idea.cmd" count as the taken name
        // "idea".
        val existingLaunchers = installedTools.asSequence()
            .map { it.launcherName.removeSuffix(".cmd") }
            .filter { it.startsWith(baseName) }
            .toSet()

        // Candidates: baseName, baseName1, baseName2, ...
        val launcherName = sequence {
            yield(baseName)
            // Example: with {idea, idea1} taken, the candidates run idea, idea1, idea2 and idea2
            // is chosen. The candidate sequence is endless and the set finite, so first always
            // finds one.
            yieldAll(generateSequence(1) { it + 1 }.map { baseName + it })
        }.first { !existingLaunchers.contains(it) }

        Logger.info("Selected '$launcherName' as a shell launcher name for ${availableTool.applicationType}. Existing shell launchers with the same prefix: $existingLaunchers")

        return ShellLauncherToolExtension(baseName, launcherName)
    }
}
