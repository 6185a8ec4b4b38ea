/*
 * Turns each Visual Studio 2017+ install reported by the enumerator into a base instance plus one
 * instance per user hive folder. An install is skipped when its install path or
 * Common7/IDE/devenv.exe is missing. Hives are found by matching folder names under the local app
 * data VisualStudio folder against the install's major version and instance id.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class VisualStudio2017PlusDetector(private val visualStudio2017PlusEnumerator: VisualStudio2017PlusEnumerator,
                                   private val fileSystem: FileSystem) : VisualStudioDetector {
  private val appLocalDataVsPath = StandardPaths.localAppData / "Microsoft" / "VisualStudio"

  override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
    return buildSet {
      for (vsInstance in visualStudio2017PlusEnumerator.enumerateInstances()) {
        addAll(detectAllInstances(vsInstance))
      }
    }
  }

  private fun detectAllInstances(instance: VisualStudio2017PlusInstance): Sequence<VisualStudioInstance> {
    Logger.info("Working Visual Studio 2017+ install: $instance")

    if (!fileSystem.exists(instance.installPath)) {
      Logger.warn("Skipping VS install since install path ${instance.installPath} does not exists")
      return emptySequence()
    }

    val devenvExe = instance.installPath / "Common7/IDE/devenv.exe"
    if (!fileSystem.exists(devenvExe)) {
      Logger.warn("Skipping VS install since devenv path $devenvExe does not exists (but instance path ${instance.installPath} exists)")
      return emptySequence()
    }

    val version = instance.version
    val vsInstance = VisualStudioInstance(instance.instanceId, instance.displayName, version, "", devenvExe)
    val instances = sequenceOf(vsInstance)

    val major = version.majorVersion()
    // With no major version no hive pattern can be built, so only the base instance is returned.
    if (major.isEmpty()) {
      return instances
    }

    // For major 15 and id abc, the folder 15.0_abcExp gives hive Exp; a missing app data folder
    // lists as null and gives no hives.
    val hiveRegex = Regex("${major}\\.\\d+_${instance.instanceId}(?<hive>.+)")

    // User hives are directories named "<major>.<minor>_<instanceId><hive>"
    return instances + fileSystem.listOrNull(appLocalDataVsPath).orEmpty().asSequence()
      .filter { fileSystem.metadata(it).isDirectory }
      .map { it.name }
      .mapNotNull { hiveRegex.find(it) }
      .onEach { Logger.info("Found VS hive at ${it.value}") }
      .map { match ->
        VisualStudioInstance(instance.instanceId, instance.displayName, version, match.groups["hive"]?.value.orEmpty(), devenvExe)
      }
  }
}
