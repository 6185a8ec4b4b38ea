/*
 * Callback receiving the cached project stubs of one environment when its project list updates.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.gateway.DevEnvironmentId

interface RemoteProjectListUpdateListener {
    fun onProjectListUpdated(environmentId: DevEnvironmentId, projects: List<CachedProjectStub>)
}
