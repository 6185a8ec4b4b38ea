package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.project.ProjectManager.Model
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

/**
 * A [ProjectModelUpdater] that adds launch methods to the projects of the model, computed per project
 * from its sources and from an outside state [T] (tools, environments...). Recomputed whenever the
 * model or the outside state changes. A method already in the model keeps the higher of both priorities.
 */
abstract class LaunchMethodUpdater<T>(protected val coroutineScope: CoroutineScope) : ProjectModelUpdater {

    protected abstract val externalStateFlow: StateFlow<T>

    abstract suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: T,
    ): List<LaunchMethodWithPriority>

    override fun collect(state: StateFlow<Model>): StateFlow<Model> =
        combine(state, externalStateFlow) { model, externalState ->
            try {
                update(model, externalState)
            } catch (e: Exception) {
                Logger.error(e, "Couldn't update launch methods")
                model
            }
        }.stateIn(coroutineScope, SharingStarted.Eagerly, state.value)

    private suspend fun update(model: Model, externalState: T): Model {
        val launchMethods = model.launchMethods.associateByTo(LinkedHashMap()) { it.id }
        val forProjects = model.launchMethodsForProjects.toMutableMap()
        for (project in model.projects) {
            val found = getLaunchMethods(project, model.sources[project.id] ?: emptyList(), externalState)
            if (found.isEmpty()) continue
            val priorities = forProjects[project.id]?.toMutableMap() ?: mutableMapOf()
            for ((method, priority) in found) {
                launchMethods.putIfAbsent(method.id, method)
                priorities[method.id] = priority.maxOf(priorities[method.id])
            }
            forProjects[project.id] = priorities
        }
        return model.copy(launchMethods = launchMethods.values.toList(), launchMethodsForProjects = forProjects)
    }
}
