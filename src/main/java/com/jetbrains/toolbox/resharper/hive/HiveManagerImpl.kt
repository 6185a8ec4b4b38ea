/*
 * Resolves a hive name for each tool extension. A stored name is returned as it is; otherwise a
 * new name is chosen, logged and saved through HiveStorage. To choose a name, the code gathers the
 * stored hives of every installed tool with the same application type and takes the first
 * candidate not already in use.
 */
package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.resharper.InstalledReSharperToolsProvider
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class HiveManagerImpl(
    private val hiveStorage: HiveStorage,
    private val installedReSharperToolsProvider: InstalledReSharperToolsProvider
) : HiveManager {
    /**
     * Get stored hive name for the given ReSharperTool or create new one.
     */
    override suspend fun getOrUpdateHive(tool: ReSharperTool): String =
        hiveStorage.getStoredHive(tool.extension)
            ?: pickNewHiveName(tool.applicationType)
                .also { newHiveName -> Logger.info("Generated new unused hive name '$newHiveName'") }
                .also { newHiveName -> hiveStorage.storeHive(tool.extension, newHiveName) }

    private suspend fun pickNewHiveName(applicationType: ApplicationType): String {
        val allExistingHives = getExistingHives(applicationType)
        val firstBaseName = sequenceOf("")
        val restBaseNames = generateSequence(0, Int::inc).map { "ReSharper$it" }

        return (firstBaseName + restBaseNames).first { it !in allExistingHives }
    }

    /**
     * Installed tools with no stored hive are skipped, and duplicate names collapse into the set.
     */
    private suspend fun getExistingHives(applicationType: ApplicationType): Set<String> =
        installedReSharperToolsProvider.getInstalledTools()
            .asSequence()
            .filter { it.applicationType == applicationType }
            .mapNotNullTo(mutableSetOf(), { tool ->
                hiveStorage.getStoredHive(tool.extension)
            })
}
