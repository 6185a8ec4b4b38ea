/*
 * A step that turns one project model StateFlow into another, ranked by order.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.StateFlow

interface ProjectModelUpdater {

    val order: Int

    fun collect(state: StateFlow<ProjectManager.Model>): StateFlow<ProjectManager.Model>
}
