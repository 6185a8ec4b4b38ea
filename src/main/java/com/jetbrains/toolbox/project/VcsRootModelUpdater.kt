package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Detects Git repositories in file system-based projects, adds them to the model as [GitRepository]
 * projects and links them with the projects they were found in (see [LinkedProject]).
 */
class VcsRootModelUpdater(
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope,
) : ProjectModelUpdater {

    private val vcsInfoCache: ConcurrentHashMap<Path, VcsRoots> = ConcurrentHashMap()

    override val order: Int = 1

    override fun collect(input: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model> {
        return input.map { model ->
            try {
                update(model)
            } catch (e: Exception) {
                Logger.error(e, "Couldn't update project model")
                // On failure the model passes through unchanged instead of ending the flow.
                model
            }
        }.stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            input.value
        )
    }

    internal fun update(model: ProjectManager.Model): ProjectManager.Model {
        val projects = model.projects
        val addedProjects = mutableSetOf<VcsRepository>()
        val linkedProjects = model.linkedProjects.toMutableMap()

        // Maps each VCS root to the project that represents it
        val vcsProjectCache = mutableMapOf<URI, ProjectId>()

        projects.forEach { project ->
            val directoriesToAnalyze: Collection<Path> = when (project) {
                is FileSystemProject -> setOf(project.directory)
                is FleetWorkspace -> project.paths
                else -> return@forEach
            }

            val hasVcsRoots = directoriesToAnalyze.mapNotNull {
                getExistingGitVcs(it)
            }.flatMap {
                it.roots
            }.mapNotNull {
                findOrCreateProject(it, vcsProjectCache, projects, addedProjects)
            }.map { rootProjectId ->
                LinkedProject.HasVcsRoot(rootProjectId)
            }.toSet()

            // Register the has-VCS relationships as linked projects with both projects
            if (hasVcsRoots.isNotEmpty()) {
                val projectId = project.id
                // Relations are merged into any existing set rather than replacing it. Being sets,
                // repeated links collapse.
                linkedProjects.compute(projectId) { _, existingRelations ->
                    hasVcsRoots + (existingRelations ?: setOf())
                }
            }
            hasVcsRoots.forEach { hasVcsRoot ->
                val rootProjectId = hasVcsRoot.projectId
                // The reverse link is recorded on the root's project, so both sides see the
                // relation.
                linkedProjects.compute(rootProjectId) { _, existingRelations ->
                    (existingRelations ?: setOf()) + LinkedProject.IsVcsRoot(project.id)
                }
            }
        }

        return model.copy(
            projects = projects + addedProjects,
            linkedProjects = linkedProjects.toMap()
        )
    }

    private fun findOrCreateProject(
        root: URI,
        cache: MutableMap<URI, ProjectId>,
        projects: Collection<Project>,
        addedProjects: MutableSet<VcsRepository>
    ): ProjectId? {

        // Did we create a project for this repo earlier?
        if (cache.containsKey(root)) {
            return cache[root]
        }

        // Is there an existing project that matches?
        val existingProject: Project? = projects.firstOrNull { project ->
            val cloneUrl = (project as? VcsRepository)?.cloneUrl
            root == cloneUrl  // This will match both file and non-file URIs.
        }

        // Register the existing project to the cache
        if (existingProject != null) {
            cache[root] = existingProject.id
            return existingProject.id
        }

        // Create a new project
        val addedProject = GitRepository(cloneUrl = root)
        addedProjects.add(addedProject)
        cache[root] = addedProject.id
        return addedProject.id
    }

    private fun getExistingGitVcs(path: Path): VcsRoots? {
        val configPath = path.resolve(".git").resolve("config")
        val normalized = configPath.normalized()
        // Returning null from compute removes the entry, so a missing config or a failed read
        // leaves nothing cached for that path. The key is the normalized config path, so different
        // spellings of one directory share an entry.
        return vcsInfoCache.compute(normalized) { _, cachedRoots ->
            val lastModified = cachedRoots?.lastModified ?: Instant.DISTANT_PAST
            return@compute try {
                if (!fileSystem.exists(configPath)) {
                    return@compute null
                }

                // Freshness is judged by the modification time of the config file.
                val metadata = fileSystem.metadataOrNull(configPath)
                val pathLastModified = metadata?.lastModifiedAtMillis?.let {
                    Instant.fromEpochMilliseconds(it)
                }
                // With roots cached at 1000 ms, a config time of 1000 reuses them and 1001
                // re-reads the file. With no timestamp available, the file is always re-read. With
                // no cached entry, the comparison is against DISTANT_PAST, so the file is read.
                if (pathLastModified != null && pathLastModified <= lastModified) {
                    return@compute cachedRoots
                }

                val foundRoots = mutableSetOf<URI>()
                var inRemote = false

                // Collect the "url" entries of all [remote ...] sections
                fileSystem.source(configPath).buffer().use { gitConfig ->
                    while (!gitConfig.exhausted()) {
                        // A null line only happens at end of input, and exhausted() then ends the
                        // loop.
                        val line = gitConfig.readUtf8Line() ?: continue

                        if (line.trimIndent().startsWith("[remote ")) {
                            inRemote = true
                            continue
                        }

                        if (!inRemote) {
                            continue
                        }

                        // Any other section header ends the remote section. Later "url" lines
                        // belong to that section and are ignored.
                        if (line.startsWith("[")&& !line.startsWith("[remote ")) {
                            inRemote = false
                            continue
                        }

                        // Splitting on '=' and whitespace turns "url = x" and "url=x" into ["url",
                        // "x"].
                        val tokens = line.split("[=\\s]+".toRegex()).filter {
                            it.isNotEmpty()
                        }
                        if (tokens.size > 1 && tokens[0] == "url") {
                            val uri = tokens[1].toUriOrNull()
                            // Entries that don't parse, or whose URI has no path, are skipped.
                            if (uri != null && uri.path != null) {
                                foundRoots.add(uri)
                            }
                        }
                    }
                }

                val lastUpdated = metadata?.lastModifiedAtMillis?.let {
                    Instant.fromEpochMilliseconds(it)
                }
                VcsRoots(foundRoots, lastUpdated ?: Instant.DISTANT_PAST)
            } catch (e: Exception) {
                Logger.info(e, "Failed to detect Git repository for $path")
                null
            }
        }
    }

    data class VcsRoots(
        val roots: Collection<URI>,
        val lastModified: Instant
    )
}
