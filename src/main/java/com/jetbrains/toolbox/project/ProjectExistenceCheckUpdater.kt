/*
 * Keeps the deleted flag of checked-out projects in step with whether their files exist on disk.
 * collect mirrors every model from the input flow into its own state flow and rechecks each
 * project on the way. markDeleted and checkProject then edit that same flow directly. collect must
 * run before either of them, because it creates the flow they update.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.project.ProjectManager.Model
import com.jetbrains.toolbox.tools.model.ProjectId
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class ProjectExistenceCheckUpdater(
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope
) : ProjectModelUpdater {
    private lateinit var _model: MutableStateFlow<Model>
    override val order: Int = 8
    override fun collect(input: StateFlow<Model>): StateFlow<Model> {
        // Seeded with the current input value, so the returned flow holds a model before the
        // collector below has produced one.
        _model = MutableStateFlow(input.value)
        // UNDISPATCHED makes the collector start running in the caller's thread at once, rather
        // than waiting to be dispatched.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Each input emission replaces the whole model, so a flag set by markDeleted or
            // checkProject lasts only until the input emits again.
            input.collect { model ->
                _model.value = model.copy(projects = model.projects.map { updateSafe(it) }.toSet())
            }
        }
        return _model.asStateFlow()
    }

    /**
     * Sets the flag without touching the disk; other projects, and projects that aren't
     * CheckedOutProject, pass through unchanged.
     */
    public fun markDeleted(projectId: ProjectId) {
        _model.update { model ->
            model.copy(projects = model.projects.map { project ->
                if (project.id == projectId && project is CheckedOutProject) {
                    project.setDeleted(true)
                } else {
                    project
                }
            }.toSet())
        }
    }

    /**
     * Rechecks one project on disk and returns false only if it is a CheckedOutProject now marked
     * deleted; an unknown id returns true.
     */
    public fun checkProject(projectId: ProjectId): Boolean {
        var deleted = false
        _model.update { model ->
            model.copy(projects = model.projects.map {
                if (it.id == projectId) {
                    updateSafe(it).also { project ->
                        if (project is CheckedOutProject) {
                            deleted = project.deleted
                        }
                    }
                } else {
                    it
                }
            }.toSet())
        }

        return !deleted
    }

    /**
     * A failure while rechecking leaves that project as it was, so one bad project can't stop the
     * rest of the set from being mapped.
     */
    internal fun updateSafe(project: Project): Project {
        return try {
            update(project)
        } catch (e: Exception) {
            Logger.error(e, "Couldn't update project ${project.id}")
            project
        }
    }

    private fun update(project: Project): Project {
        if (project !is CheckedOutProject) return project

        // A workspace counts as existing if any one of its paths exists, so an empty path list
        // gives false.
        val exists = when (project) {
            is FileSystemProject -> safeCheckExists(project.directory)
            is FleetWorkspace -> project.paths.any { safeCheckExists(it) }
            else -> return project
        }

        // A new copy is made only when the flag has to flip; otherwise the same instance is
        // returned.
        return if (exists && project.deleted) {
            Logger.debug("Marking previously non-existing project '${project.id}' as existing")
            project.setDeleted(false)
        } else if (!exists && !project.deleted) {
            Logger.debug("Marking project '${project.id}' as non-existing")
            project.setDeleted(true)
        } else {
            project
        }
    }

    // A path whose existence can't be checked is treated as existing
    private fun safeCheckExists(path: Path): Boolean {
        return try {
            fileSystem.exists(path)
        } catch (e: IOException) {
            Logger.warn("Couldn't check existence of path $path due to error ${e.message}")
            true
        } catch (e: Exception) {
            Logger.error(e, "Couldn't check existence of path $path")
            true
        }
    }
}
