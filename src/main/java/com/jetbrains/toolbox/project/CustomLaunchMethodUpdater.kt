/*
 * Derives a project model stream in which each project's launch methods record whether the user
 * picked them, based on the saved per-project settings. collect combines the incoming model flow
 * with the settings' project map and recomputes the model whenever either one emits. If that
 * recomputation throws, the model is passed through unchanged. The result is held as a StateFlow
 * that starts eagerly in the given scope and is seeded with the input's current value.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.project.ProjectManager.Model
import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

class CustomLaunchMethodUpdater(
    private val settingsManager: SettingsManager,
    private val coroutineScope: CoroutineScope
) : ProjectModelUpdater {
    override val order: Int = 7

    override fun collect(input: StateFlow<Model>): StateFlow<Model> =
        combine(
            input,
            settingsManager.settings.map { it.projects }
        ) { model, projectSettings ->
            try {
                update(model, projectSettings)
            } catch (e: Exception) {
                Logger.error(e, "Couldn't update project model")
                // Returning the untouched model keeps the combined flow emitting after a failed
                // update instead of ending it.
                model
            }
        }
            .stateIn(coroutineScope, SharingStarted.Eagerly, input.value)

    // Marks the launch method chosen in the project settings as selected and deselects the others.
    private fun update(
        model: Model,
        projectSettings: Map<String, ProjectSettings>
    ): Model {
        // Works on a mutable copy, so the incoming model's map is only read and the changes come
        // back through copy.
        val updatedLaunchMethods = model.launchMethodsForProjects.toMutableMap()
        projectSettings.forEach { (projectIdStr, settings) ->
            val selectedLaunchMethod = settings.launchMethod ?: return@forEach
            // Projects that appear in settings but not in the model are skipped, so settings never
            // add projects to the model.
            updatedLaunchMethods[ProjectId(projectIdStr)]?.let { launchMethodsForProject ->
                val updatedLaunchMethodsForProject = launchMethodsForProject.toMutableMap()
                // Every method is first reset to not user-specified, so at most the saved method
                // ends up marked.
                updatedLaunchMethodsForProject.keys.forEach {
                    val launchMethodId = it
                    updatedLaunchMethodsForProject.computeIfPresent(launchMethodId) { _, priority ->
                        priority.copy(specifiedByUser = false)
                    }
                }
                val launchMethodId = LaunchMethodId(selectedLaunchMethod)
                // If the saved id is not among this project's methods, nothing is marked and all
                // of them stay false; with methods {A, B} and setting B, A ends false and B true.
                updatedLaunchMethodsForProject.computeIfPresent(launchMethodId) { _, priority ->
                    priority.copy(specifiedByUser = true)
                }
                updatedLaunchMethods[ProjectId(projectIdStr)] = updatedLaunchMethodsForProject.toMap()
            }
        }
        // Projects with no saved launch method keep their entries unchanged.
        return model.copy(launchMethodsForProjects = updatedLaunchMethods.toMap())
    }
}
