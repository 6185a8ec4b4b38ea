/*
 * Finds recently opened Visual Studio solutions on Windows by reading most-recently-used lists
 * from the registry and turning each existing .sln file into a detected project. Versions up to 14
 * are read directly under the current user hive. For newer instances, each instance's private
 * registry hive file is loaded from local app data, read the same way, then closed. Every refresh
 * event reruns the whole scan and publishes the result as a set. A per-scan cache of guessed
 * last-access times is shared across all versions.
 */
package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ExternalToolProjectSource
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.model.ProjectId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class VisualStudioProjectDetector(
    private val visualStudioDetector: VisualStudioDetector,
    private val os: OS.Type,
    private val win32Registry: Win32Registry,
    private val fileSystem: FileSystem,
    private val wellKnownPaths: WellKnownPaths,
    private val clock: Clock,
    projectRefreshTrigger: ProjectRefreshTrigger,
    coroutineScope: CoroutineScope,
) : ProjectDetector {

    private val vs14 = BuildNumber("14.0")
    private val vsBaseRegPath = "SOFTWARE\\Microsoft\\VisualStudio"

    /**
     * Starts as an empty set and is replaced by a fresh scan on each refresh event; the Eagerly
     * start begins collecting as soon as the scope runs.
     */
    override val state: StateFlow<Collection<DetectedProject>> =
        projectRefreshTrigger.events
            .map { findProjects().toSet() }
            .stateIn(coroutineScope, SharingStarted.Eagerly, emptySet())

    internal fun findProjects(): Collection<DetectedProject> {

        val projects = mutableListOf<DetectedProject>()

        // Every other OS yields an empty list, so the registry is never touched there.
        if (os != OS.Type.Windows) {
            return projects
        }

        // Shared by every version scanned below, so a solution listed under several versions has
        // its file times read once per scan.
        val solutionsLastModified = mutableMapOf<Path, Instant?>()

        val visualStudios: Set<VisualStudioInstance> = visualStudioDetector.detectVisualStudioInstances()

        // Subkey names may carry an instance suffix after an underscore, as built on the line that
        // forms the private hive path; only the text before it is parsed.
        val versions = win32Registry.listKeys(Win32Registry.Hive.HKCU, vsBaseRegPath)
            .map { BuildNumber(it.substringBefore('_')) }

        // Only these older versions keep their lists in the user hive; newer ones are handled per
        // instance below.
        val vsVersions = versions.filter { it <= vs14 }.toSet()

        vsVersions.forEach { vsVersion ->
            projects.addAll(listSolutionsForVersion(Win32Registry.Hive.HKCU, vsVersion, solutionsLastModified, visualStudios))
        }

        visualStudios.filter { it.version > vs14 }.forEach { vs ->
            val vsVersion = BuildNumber("${vs.version.majorVersion()}.0_${vs.instanceId}")
            val privateRegistry = wellKnownPaths.localAppData
                .resolve("Microsoft")
                .resolve("VisualStudio")
                .resolve(vsVersion.toString())
                .resolve("privateregistry.bin")

            // An instance whose hive cannot be loaded is skipped, and the scan continues.
            val key = win32Registry.loadAppKey(privateRegistry) ?: return@forEach

            // The finally block releases the loaded hive even when reading it throws.
            try {
                projects.addAll(listSolutionsForVersion(key, vsVersion, solutionsLastModified, setOf(vs)))
            } finally {
                win32Registry.closeKey(key) // close the key from this scope
            }
        }

        return projects
    }

    private fun listSolutionsForVersion(
        hive: Win32Registry.Hive,
        vsVersion: BuildNumber,
        solutionsLastModified: MutableMap<Path, Instant?>,
        visualStudios: Collection<VisualStudioInstance>,
    ): List<DetectedProject> {
        val list = mutableListOf<DetectedProject>()
        // Version 14 and newer keep the list under an MRUItems subkey; older versions use
        // ProjectMRUList.
        val isVs14orNewer = vs14 <= vsVersion
        val key = vsBaseRegPath + "\\" + vsVersion.toString() + "\\" +
                if (isVs14orNewer) "MRUItems\\{a9c4a31f-f9cb-47a9-abc0-49ce82d0b3ac}\\Items" else "ProjectMRUList"

        val valueNames = win32Registry.listValues(hive, key)

        valueNames.forEach { name ->
            val s = win32Registry.readValue(hive, key, name) ?: return@forEach
            var value = s
            // The path comes first, followed by extra data. For example, "C:\a\b.sln|x" becomes
            // "C:\a\b.sln". An index of 0 or -1 leaves the value whole.
            val separatorIndex = value.indexOf(if (isVs14orNewer) "|" else "||")
            if (separatorIndex > 0) {
                value = value.take(separatorIndex)
            }
            // The check ignores case, so ".SLN" is accepted.
            if (!value.endsWith(".sln", true)) {
                Logger.info("file name in registry value $name key $key doesn't end with '.sln', skipping")
                return@forEach
            }

            val slnFile = PathWithVariables(value).expanded

            if (value != slnFile.toString()) {
                Logger.info("expanded file name $value to $slnFile")
            }

            if (!slnFile.isAbsolute) {
                Logger.info("file path $slnFile in registry value $name key $key isn't absolute, skipping")
                return@forEach
            }

            if (!fileSystem.exists(slnFile)) {
                Logger.info("file $slnFile in registry value $name key $key doesn't exist, skipping")
                return@forEach
            }

            // A path with no parent, such as a root, yields no project.
            val solutionDirectory = slnFile.parent ?: return@forEach

            // With a Java map, a null result is not stored, so solutions with no readable times
            // are recomputed each time they are met.
            val lastAccess = solutionsLastModified.computeIfAbsent(slnFile) {
                solutionLastModified(it, solutionDirectory)
            }

            Logger.debug("adding recent project file $slnFile last access guessed time ${lastAccess?.toISOString()}")

            // The id comes from the directory, so two solutions in one folder get the same id.
            val project = FileSystemProject(
                id = ProjectId(solutionDirectory.toString()),
                name = slnFile.nameWithoutExtension,
                iconSet = IconSet.EMPTY,
                directory = solutionDirectory,
                file = slnFile,
                lastModified = lastAccess ?: Instant.DISTANT_PAST,
            )

            // Adds one source per Visual Studio instance passed in; when no file time was found,
            // the current clock time is used.
            list.add(DetectedProject(project, visualStudios.map {
                    ExternalToolProjectSource(lastAccess ?: clock.now(), ExternalToolProjectSource.Tool.VISUAL_STUDIO)
                }.toSet())
            )
        }
        return list
    }

    private fun solutionLastModified(slnFile: Path, solutionDirectory: Path): Instant? {
        // Starts from the .sln file's own modification time, or null if its metadata can't be
        // read.
        var lastAccessGuess: Long? = fileSystem.metadataOrNull(slnFile)?.lastModifiedAtMillis

        // Keeps the newest time among these sibling files. For example, a .sln at 1000 ms and a
        // .suo at 2000 ms give 2000.
        for (extension in listOf(".sdf", ".suo", ".v12.suo")) {
            val file = solutionDirectory.resolve(slnFile.nameWithoutExtension + extension)
            val lastModified = fileSystem.metadataOrNull(file)?.lastModifiedAtMillis
            if (lastModified != null && (lastAccessGuess == null || lastModified > lastAccessGuess)) {
                lastAccessGuess = lastModified
            }
        }

        // Returns null when neither the solution nor any sibling file had a readable time.
        return lastAccessGuess?.let { Instant.fromEpochMilliseconds(it) }
    }
}
