/*
 * Finds the recent-projects XML files of installed and available IntelliJ-based tools and turns
 * each path listed in one of them into a DetectedProject with a name, icons and a last-modified
 * time. getRecentProjectsFiles only builds candidate file paths from configuration directories and
 * does not read them. detectProjectsFromFile then parses one such file through getProjectList and
 * loadXML and hands each entry to detectProject. detectProject expands path macros, canonicalizes
 * the path under a one-second timeout, and reads the project's .idea folder for the name, icons
 * and timestamp. The XML factory and the injected file system are the only state shared between
 * calls.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.project.AvailableToolProjectSource
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.fileExtension
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.NoSuchFileException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * Has no mutable state besides the parser factory, so one instance can scan any number of
 * recent-projects files. Paths are resolved through the injected FileSystem, and the OS type
 * decides whether WSL paths are rewritten.
 */
internal class IntelliJProjectScanner(
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
    private val os: OS.Type,
) {
    // External entities and DTDs are not resolved while parsing recent projects files
    private val docFactory = DocumentBuilderFactory.newInstance().apply {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        isExpandEntityReferences = false
    }
    /**
     * Installed-tool files come first; adding two sets gives a set, so elements that are equal
     * appear once.
     */
    internal suspend fun getRecentProjectsFiles(
        model: Map<ChannelId, ChannelState>,
        availableTools: Map<ApplicationType, ToolWithVersions>,
    ): Collection<RecentProjectsFile> {
        val installedProjectFiles = getRecentProjectsFilesForInstalledTools(model, availableTools)
        val availableProjectFiles = getRecentProjectFilesForAvailableTools(availableTools)

        return installedProjectFiles + availableProjectFiles
    }

    /**
     * A channel is skipped when its tool is not installed, has no tool instance or configuration
     * directory, is missing from availableTools, or has no IntelliJ properties. Each remaining
     * channel gives one file per configured file name.
     */
    private suspend fun getRecentProjectsFilesForInstalledTools(
        model: Map<ChannelId, ChannelState>, availableTools: Map<ApplicationType, ToolWithVersions>
    ): Set<RecentProjectsFile> {
        val projectsFiles = mutableSetOf<RecentProjectsFile>()

        model.mapNotNull { (channelId, channelState) ->
            val tool = channelState.tool as? InstalledTool ?: return@mapNotNull null
            val toolInstance = channelState.toToolInstanceOrNull() ?: return@mapNotNull null
            val configDirectory = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)
                ?: return@mapNotNull null

            val availableTool = availableTools[tool.toolId]
                ?: return@mapNotNull null

            val intellijProperties = availableTool.tool?.intelliJProperties
                ?: return@mapNotNull null

            // With no file names configured, the single default name is used, so every qualifying
            // channel yields at least one candidate.
            val recentProjectFilenames = if (intellijProperties.recentProjectsFilenames.isNotEmpty()) {
                intellijProperties.recentProjectsFilenames
            } else {
                setOf("recentProjects.xml")
            }

            // Files live under the options folder of the configuration directory, e.g. config dir
            // /home/u/cfg with recentProjects.xml gives /home/u/cfg/options/recentProjects.xml.
            recentProjectFilenames.map { filename ->
                RecentProjectsFile(
                    path = configDirectory.resolve("options").resolve(filename).normalized(),
                    RecentProjectsTool.Installed(tool.toolId, channelId),
                )
            }
        }.forEach { projectsFiles.addAll(it) }

        return projectsFiles
    }

    /**
     * Builds candidates for every version of every feed tool, whether or not it is installed,
     * using each version's latest build's default configuration directory. The file names come
     * from the tool-level properties, while the directory comes from the build.
     */
    private fun getRecentProjectFilesForAvailableTools(
        availableTools: Map<ApplicationType, ToolWithVersions>,
    ): Set<RecentProjectsFile> {
        val projectsFiles = mutableSetOf<RecentProjectsFile>()

        availableTools.values
            .forEach { tool ->
                val intellijProperties = tool.tool.intelliJProperties ?: return@forEach
                val recentProjectFilenames = if (intellijProperties.recentProjectsFilenames.isNotEmpty()) {
                    intellijProperties.recentProjectsFilenames
                } else {
                    setOf("recentProjects.xml")
                }


                tool.versions.forEach versions@{ version ->
                    val latestBuild = version.latestBuild
                    val defaultConfigDirectories = latestBuild.intelliJProperties ?: return@versions

                    // After expansion, a blank directory string skips that version instead of
                    // resolving options relative to the working directory.
                    val configDirectory = defaultConfigDirectories.defaultConfigDirectories.config.expanded
                        .takeIf { it.toString().isNotBlank() } ?: return@versions

                    recentProjectFilenames.map { filename ->
                        RecentProjectsFile(
                            path = configDirectory
                                .resolve("options").resolve(filename).normalized(),
                            RecentProjectsTool.Available(
                                toolId = tool.tool.applicationType,
                                majorVersion = version.version.majorVersion.name,
                            ),
                        )
                    }.forEach { projectsFile ->
                        projectsFiles.add(projectsFile)
                    }
                }
            }

        return projectsFiles
    }

    /**
     * Returns an empty set when the file is missing, unparseable or lists nothing. Each entry is
     * handled independently, so one failing entry does not drop the others. Entries whose files no
     * longer exist are dropped without a log, and any other failure is logged as a warning.
     */
    internal suspend fun detectProjectsFromFile(
        recentProjects: Path,
        sources: Collection<RecentProjectsTool>,
    ): Collection<DetectedProject> {
        val projectsList = getProjectList(recentProjects)
        if (projectsList.isEmpty()) return emptySet()
        Logger.info("Detecting IntelliJ projects from '${recentProjects}'")
        return projectsList.mapNotNull { (project, projectMetaInfo) ->
            try {
                detectProject(
                    project = project,
                    path = recentProjects,
                    metaInfo = projectMetaInfo,
                    sources = sources
                )
            } catch (ce: CancellationException) {
                // Rethrowing keeps coroutine cancellation working; the generic catch below would
                // otherwise swallow it.
                throw ce
            } catch (e: NoSuchFileException) {
                // no project for this entry
                null
            } catch (e: Exception) {
                Logger.warn(e, "Failed to process project $project")
                null
            }
        }.toSet()
    }

    /**
     * Step order matters: the path is canonicalized before it is normalized and before .idea is
     * located, so symlinks resolve to the real folder. A null result means the entry is skipped.
     * That happens for canonicalization errors other than a missing file, for a timeout, for an
     * unknown timestamp and for any unexpected exception.
     */
    private suspend fun detectProject(
        project: String,
        path: Path,
        metaInfo: NodeList?,
        sources: Collection<RecentProjectsTool>,
    ): DetectedProject? {
        return try {
            var projectFile = getFullPath(project, path)
            try {
                // runInterruptible moves the blocking canonicalize call to where withTimeout can
                // interrupt it after one second. Otherwise a slow or hung path, such as a network
                // share, would block the scan.
                withTimeout(CANONICALIZATION_TIMEOUT) {
                    runInterruptible { projectFile = fileSystem.canonicalize(projectFile) }
                }
            } catch (e: FileNotFoundException) {
                // A missing target is not fatal: the uncanonicalized path is kept so a stub
                // project can still be produced if a timestamp is found.
                Logger.debug("Failed to canonicalize '${projectFile}' because it doesn't exist, generating project stub")
            } catch (e: IOException) {
                Logger.warn("Failed to canonicalize '${projectFile}': ${e}")
                return null
            } catch (e: TimeoutCancellationException) {
                Logger.warn("Failed to canonicalize '${projectFile}' in $CANONICALIZATION_TIMEOUT")
                return null
            }
            projectFile = projectFile.normalized()

            val dotIdea = getDotIdeaFile(projectFile)

            val metadata = fileSystem.metadataOrNull(projectFile)
            // Only logs; a path that is neither a file nor has a .idea folder still continues to
            // the timestamp check, which decides whether it is kept.
            if (metadata?.isRegularFile != true && !fileSystem.exists(dotIdea)) {
                val list = fileSystem.listOrNull(projectFile)
                if (list.isNullOrEmpty()) {
                    Logger.info("$project is empty $projectFile ${dotIdea.normalized()}")
                }
            }

            // Without a timestamp the project cannot be ordered by last interaction, so it is
            // dropped.
            val lastModifiedTimestamp = getProjectLastModifiedTime(dotIdea, metaInfo, projectFile)
            if (lastModifiedTimestamp == null) {
                Logger.info("Cannot detect last modified time for $project")
                return null
            }
            val name = getProjectName(projectFile, dotIdea)
            val iconLight = readIconWithPriority("icon", dotIdea)
            val iconDark = readIconWithPriority("icon_dark", dotIdea)

            // The id is the canonical, normalized path string, so two recent entries resolving to
            // the same folder get the same id.
            val projectId = ProjectId(projectFile.toString())
            // The project is always recorded as a directory with no file. Each given source
            // becomes one project source carrying this file path and the same timestamp as its
            // last interaction.
            val detectedProject = DetectedProject(
                project = FileSystemProject(
                    id = projectId,
                    name = name,
                    iconSet = IconSet(iconLight, iconDark),
                    directory = projectFile,
                    file = null,
                    lastModified = lastModifiedTimestamp
                ),
                source = sources.map { tool ->
                    when (tool) {
                        is RecentProjectsTool.Available -> AvailableToolProjectSource(
                            lastInteraction = lastModifiedTimestamp,
                            toolId = tool.toolId,
                            majorVersion = tool.majorVersion,
                            sourceFile = path,
                        )

                        is RecentProjectsTool.Installed -> InstalledToolProjectSource(
                            lastInteraction = lastModifiedTimestamp,
                            toolId = tool.toolId,
                            sourceFile = path,
                            channelId = tool.channelId,
                        )
                    }
                }.toSet()
            )
            return detectedProject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.debug(e, "Couldn't process $project")
            return null
        }
    }

    /**
     * Expands the IDE path macros. $APPLICATION_CONFIG_DIR$ becomes the canonical grandparent of
     * the recent-projects file, e.g. /c/options/recentProjects.xml gives /c. The canonicalize call
     * runs even when the macro is absent. An error here is caught by detectProject's outer
     * handler.
     */
    private fun getFullPath(project: String, path: Path): Path {
        return project.replace(
            "\$USER_HOME$",
            StandardPaths.home.toString()
        ).replace(
            "\$APPLICATION_CONFIG_DIR$",
            fileSystem.canonicalize(path.parent!!.parent!!).toString()
        ).let {
            if (os == OS.Type.Windows) tryConvertWslPath(it)
            else it
        }.toPath()
    }

    /**
     * Matches forward-slash WSL share paths; group 1 is the wsl$ or wsl.<something> host and group
     * 2 the remainder.
     */
    private val WSL_PATH_REGEX = Regex("^//(wsl\\$|wsl\\.[^/]*)/(.*)$")

    /**
     * On Windows the forward-slash form is not a usable UNC path, so it is rebuilt with
     * backslashes. For example, //wsl$/Ubuntu/home/u becomes \\wsl$\Ubuntu/home/u; only the prefix
     * separators change. Non-matching strings are returned unchanged.
     */
    internal fun tryConvertWslPath(path: String): String {
        val matchResult = WSL_PATH_REGEX.matchEntire(path)
        if (matchResult != null) {
            val wslDomain = matchResult.groupValues.getOrNull(1)
            val wslPath = matchResult.groupValues.getOrNull(2)
            if (wslDomain != null && wslPath != null) {
                return "\\\\$wslDomain\\$wslPath"
            } else {
                Logger.warn("Couldn't parse WSL path '$path', domain='$wslDomain', path='$wslPath'")
            }
        }
        return path
    }

    /**
     * Priority is the open timestamp from the recent-projects meta info, then the modification
     * time of .idea/workspace.xml, then the modification time of the project path itself, but only
     * when that path is a regular file. A directory without workspace.xml yields null. If
     * workspace.xml exists but reports no time, the result is null without trying the other
     * sources.
     */
    private fun getProjectLastModifiedTime(dotIdea: Path, metaInfo: NodeList?, projectFile: Path): Instant? {
        if (metaInfo != null) {
            val projectOpenTimestamp = getProjectLastModifiedTimeFromMetaInfo(metaInfo)
            if (projectOpenTimestamp != null) {
                return projectOpenTimestamp
            }
        }

        val workspace = dotIdea.resolve("workspace.xml")
        if (fileSystem.exists(workspace)) {
            fileSystem.metadataOrNull(workspace)?.lastModifiedAtMillis?.let {
                return Instant.fromEpochMilliseconds(it)
            }
        } else {
            val metadata = fileSystem.metadataOrNull(projectFile)
            if (metadata?.isRegularFile == true) {
                val lastModifiedAtMillis = metadata.lastModifiedAtMillis ?: return null
                return Instant.fromEpochMilliseconds(lastModifiedAtMillis)
            }
        }

        return null
    }

    /**
     * A directory gets its own .idea. Anything else, including a path that does not exist, uses
     * its parent's, e.g. /p/app.ipr gives /p/.idea.
     */
    private fun getDotIdeaFile(projectFile: Path): Path {
        val isDirectory = fileSystem.metadataOrNull(projectFile)?.isDirectory ?: false
        return (if (isDirectory) projectFile else projectFile.parent!!).resolve(".idea")
    }

    /**
     * A trimmed .idea/.name wins. Otherwise a directory keeps its full name, and a file loses its
     * last extension, e.g. app.ipr gives app. A name without a dot is returned whole.
     */
    private fun getProjectName(projectFile: Path, dotIdea: Path): String {
        val nameFile = dotIdea.resolve(".name")
        return if (fileSystem.exists(nameFile)) {
            fileSystem.read(nameFile) { readUtf8().trim() }
        } else {
            if (fileSystem.metadataOrNull(projectFile)?.isDirectory == true) {
                projectFile.name
            } else {
                projectFile.name.substringBeforeLast(".")
            }
        }
    }

    /**
     * Tries image types in their declared order and returns the first file the image manager
     * converts. The return inside the inline forEach exits the whole function, while
     * return@forEach moves on to the next type.
     */
    private suspend fun readIconWithPriority(name: String, dotIdea: Path): ImageId? {
        ImageType.entries.forEach { type ->
            val dotidea = dotIdea.resolve(type.fileExtension.appendTo(name))
            return imageManager.convert(dotidea) ?: return@forEach
        }

        return null
    }

    /**
     * Keys are the raw path strings from the XML, macros included, kept in document order. Values
     * are the meta-info option nodes, or null for paths listed only under recentPaths. A
     * recentPaths entry never replaces meta info already stored for the same key. Hidden meta-info
     * entries are skipped there, but the same path can still arrive through recentPaths.
     */
    private fun getProjectList(file: Path): Map<String, NodeList?> {
        val doc = loadXML(file) ?: return emptyMap()
        val result = linkedMapOf<String, NodeList?>()
        doc.getElementsByTagName("option").filterItems().forEach { option ->
            when (option.getAttribute("name")) {
                "additionalInfo" -> {
                    val entries = option.getElementsByTagName("map")
                        .filterItems().flatMap { it.getElementsByTagName("entry").filterItems() }

                    entries.forEach { entry ->
                        val metaInfo = ((entry.getElementsByTagName("value").item(0) as? Element)
                            ?.getElementsByTagName("RecentProjectMetaInfo")?.item(0) as? Element)
                            ?.takeIf { it.getAttribute("hidden") != "true" }
                            ?.getElementsByTagName("option")
                        if (metaInfo != null) {
                            result[entry.getAttribute("key")] = metaInfo
                        }
                    }
                }

                "recentPaths" -> {
                    // If the option has no list child, the cast of the missing item throws; that
                    // is logged and this section is ignored while the rest of the map stays
                    // intact.
                    try {
                        (option.getElementsByTagName("list").item(0) as Element)
                            .childNodes.filterItems().forEach {
                                result.putIfAbsent(it.getAttribute("value"), null)
                            }

                    } catch (e: Exception) {
                        Logger.info(e)
                    }
                }
            }
        }

        return result
    }

    /**
     * Returns null for a missing file or any read or parse failure, so callers treat both as
     * having no projects. The source is closed when the read block ends.
     */
    private fun loadXML(file: Path): Document? {
        return try {
            if (fileSystem.exists(file)) {
                fileSystem.read(file) {
                    docFactory?.newDocumentBuilder()?.parse(inputStream())
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.warn(e, "Failed to read $file")
            null
        }
    }

    /**
     * Keeps only element nodes, dropping whitespace text and comments so callers can read
     * attributes without type checks.
     */
    private fun NodeList.filterItems(): List<Element> {
        val result = mutableListOf<Element>()
        for (i in 0..<length) {
            val element = item(i)
            if (element is Element) {
                result.add(element)
            }
        }
        return result
    }

    /**
     * The value is epoch milliseconds, e.g. "1700000000000" gives that Instant. A missing or
     * non-numeric value returns null, so the caller falls back to workspace.xml.
     */
    private fun getProjectLastModifiedTimeFromMetaInfo(metaInfo: NodeList): Instant? {
        val timestampElement = metaInfo.filterItems().firstOrNull {
            it.getAttribute("name") == "projectOpenTimestamp"
        } ?: return null

        val value = timestampElement.getAttribute("value")
        val projectOpenTimestamp = value.toLongOrNull()
        if (projectOpenTimestamp != null) {
            return Instant.fromEpochMilliseconds(projectOpenTimestamp)
        } else {
            Logger.error("Failed to parse project open timestamp ${timestampElement.getAttribute("value")}")
            return null
        }
    }

    /**
     * Upper bound for one canonicalize call in detectProject; on expiry the entry is skipped.
     */
    private val CANONICALIZATION_TIMEOUT = 1.toDuration(DurationUnit.SECONDS)
}
