package com.jetbrains.toolbox.project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * A model updater that adds launch methods to each project from an outside state [T]: whenever the
 * model or that state changes, [getLaunchMethods] is asked for every project, and the methods it
 * gives are added to the model, a method already present keeping its higher priority.
 */
abstract class LaunchMethodUpdater<T>(protected val coroutineScope: CoroutineScope) : ProjectModelUpdater {

    protected abstract val externalStateFlow: StateFlow<T>

    protected abstract suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: T,
    ): List<LaunchMethodWithPriority>

    override fun collect(state: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model> =
        combine(state, externalStateFlow) { model, externalState -> update(model, externalState) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, state.value)

    private suspend fun update(model: ProjectManager.Model, externalState: T): ProjectManager.Model {
        val launchMethods = model.launchMethods.associateByTo(LinkedHashMap()) { it.id }
        val launchMethodsForProjects = model.launchMethodsForProjects.toMutableMap()
        model.projects.forEach { project ->
            val found = getLaunchMethods(project, model.sources[project.id].orEmpty(), externalState)
            if (found.isEmpty()) return@forEach
            val priorities = launchMethodsForProjects[project.id].orEmpty().toMutableMap()
            found.forEach { (method, priority) ->
                launchMethods.putIfAbsent(method.id, method)
                priorities[method.id] = priority.maxOf(priorities[method.id])
            }
            launchMethodsForProjects[project.id] = priorities
        }
        return model.copy(launchMethods = launchMethods.values.toList(), launchMethodsForProjects = launchMethodsForProjects)
    }
}
