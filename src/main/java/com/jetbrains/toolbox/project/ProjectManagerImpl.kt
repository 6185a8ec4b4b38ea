/*
 * Merges the project lists reported by several detectors into one model flow, and routes launches
 * to the first launcher that accepts a project. Entries that share an id are grouped, then merged
 * separately for each concrete project type. The merged model passes through the updaters in
 * ascending order. One existence-check updater is shared by launch failures and checkExists.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import org.tinylog.kotlin.Logger

internal class ProjectManagerImpl(
    detectors: List<ProjectDetector>,
    updaters: List<ProjectModelUpdater>,
    private val launchers: List<ProjectLauncher>,
    projectRefreshTrigger: ProjectRefreshTrigger
) : ProjectManager {
    /**
     * single() throws unless exactly one ProjectExistenceCheckUpdater is among the updaters, so
     * construction fails otherwise.
     */
    private val projectExistenceCheckUpdater = updaters.filterIsInstance<ProjectExistenceCheckUpdater>()
        .single()

    init {
        // The scan request is emitted at construction, before state is ever read.
        projectRefreshTrigger.emit(ProjectRefreshTrigger.Event.SCAN)
    }

    /**
     * The flow is built lazily on first access, so the require check fails on that access, not
     * when the object is constructed.
     */
    override val state: StateFlow<ProjectManager.Model> by lazy {
        val flows = detectors.map { it.state }
        require(flows.isNotEmpty()) { "The list of flows must contain at least one element." }

        // The current value is derived from the detectors' current states; updates come from combining their flows.
        val flow: StateFlow<ProjectManager.Model> = DerivedStateFlow(
            { combineAndConvert(flows.map { it.value }.flatten().toSet()) },
            combine(flows) { combineAndConvert(it.toList().flatten().toSet()) }
        )

        // Each updater wraps the flow built so far, so lower orders sit closer to the detectors.
        // With orders 2 and 1, order 1 wraps the combined flow and order 2 wraps that result.
        updaters.sortedBy { it.order }.fold(flow) { acc, updater -> updater.collect(acc) }
    }

    override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
        // Launchers are tried in list order and the first match wins, even if later ones could
        // also launch the project.
        val launcher = launchers.firstOrNull { it.canLaunch(project) }
            ?: throw NoSuchElementException().also { Logger.error("No launcher found for $project") }

        try {
            launcher.launch(project, launchMethod)
        } catch (e: ProjectPathDoesNotExistException) {
            // The project is marked deleted before the exception is rethrown, so the model
            // reflects it while the caller still sees the failure.
            projectExistenceCheckUpdater.markDeleted(e.projectId)
            throw e
        }
    }

    override suspend fun checkExists(projectId: ProjectId): Boolean {
        return projectExistenceCheckUpdater.checkProject(projectId)
    }

    private fun <P : Project> Iterable<Iterable<DetectedProject>>.filterAndMergeDetectedProjects(
        clazz: KClass<P>,
        mergeWith: (Iterable<TypedDetectedProject<P>>) -> P
    ): Iterable<DetectedProject> {
        // Each id group yields at most one merged project of type P; groups with no entry of that
        // type are dropped.
        return mapNotNull {
            @Suppress("UNCHECKED_CAST")
            val matchingProjects = it.mapNotNull { p ->
                p.project.takeIf { p -> clazz.isInstance(p) }
                    ?.let { TypedDetectedProject(it as P, p.source) }
            }

            if (matchingProjects.isNotEmpty()) {
                val fileSystemProject = mergeWith(matchingProjects)
                // The source set is the union of the sources of only the entries that matched P.
                DetectedProject(
                    project = fileSystemProject,
                    source = matchingProjects.flatMap { p -> p.source }.toSet()
                )
            } else {
                null
            }
        }
    }

    private data class TypedDetectedProject<P : Project>(val project: P, val source: Collection<ProjectSource>)

    private fun mergeFileSystemProjects(projects: Iterable<TypedDetectedProject<FileSystemProject>>): FileSystemProject {
        /**
         * A single entry is returned unchanged. Otherwise the id and directory come from the first
         * entry. The name comes from the first entry whose name differs from its directory name
         * and equals its file name without extension, else from the first entry.
         */
        return projects.singleOrNull()?.project ?: projects.first().project.let {
            FileSystemProject(
                id = it.id,
                name = projects.firstNotNullOfOrNull {
                    it.project.name.takeIf { name ->
                        name != it.project.directory.name && name == it.project.file?.nameWithoutExtension
                    }
                } ?: it.name,
                iconSet = projects.firstNotNullOfOrNull { p -> p.project.iconSet.takeIf { it != IconSet.EMPTY } } ?: IconSet.EMPTY,
                directory = it.directory,
                deleted = projects.any { p -> p.project.deleted },
                file = projects.firstNotNullOfOrNull { it.project.file },
                lastModified = projects.maxOf { p -> p.project.lastModified },
            )
        }
    }

    private fun mergeVcsProjects(projects: Iterable<TypedDetectedProject<VcsRepository>>): VcsRepository {
        // Only the first entry is kept, though the sources of all entries are still merged by the
        // caller.
        return projects.first().project
    }

    // Prefers the externally detected project, falling back to the first one.
    private fun mergeRemoteProjects(projects: Iterable<TypedDetectedProject<RemoteProject>>): RemoteProject {
        val externalProject =
            projects.firstOrNull { p -> RemoteEnvironmentProjectSource.External in p.source }?.project ?: projects.first().project
        // The icon set is the first non-empty one across all entries, and lastModified is the
        // latest across them.
        return externalProject.copy(
            iconSet = projects.firstNotNullOfOrNull { p -> p.project.iconSet.takeIf { it != IconSet.EMPTY } } ?: IconSet.EMPTY,
            lastModified = projects.maxOf { it.project.lastModified }
        )
    }

    /**
     * Because grouping by id happens before type filtering, a group mixing types yields one merged
     * entry per type present.
     */
    private fun combineAndConvert(detectedProjects: Collection<DetectedProject>): ProjectManager.Model {
        val detectedProjectsGroupedById =
            detectedProjects.groupBy { it.project.id }.values

        val projectsWithTheirSources =
            detectedProjectsGroupedById
                .filterAndMergeDetectedProjects(FileSystemProject::class, ::mergeFileSystemProjects)
                .plus(
                    detectedProjectsGroupedById.filterAndMergeDetectedProjects(
                        VcsRepository::class,
                        ::mergeVcsProjects
                    )
                )
                .plus(
                    detectedProjectsGroupedById.filterAndMergeDetectedProjects(
                        RemoteProject::class,
                        ::mergeRemoteProjects
                    )
                )
                .plus(
                    detectedProjectsGroupedById.filterAndMergeDetectedProjects(FleetWorkspace::class) { it.first().project }
                )

        // If merged entries of different types share an id, associate keeps the sources of the one
        // added last, in the order file system, VCS, remote, workspace.
        return ProjectManager.Model(
            projectsWithTheirSources.map { p -> p.project }.toSet(),
            emptySet(),
            emptyMap(),
            emptyMap(),
            projectsWithTheirSources.associate { Pair(it.project.id, it.source) }
        )
    }
}
