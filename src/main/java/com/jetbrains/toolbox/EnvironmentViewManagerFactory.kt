/*
 * Creates the view manager for one environment id, or returns null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentId

interface EnvironmentViewManagerFactory {
    fun create(environmentId: DevEnvironmentId): EnvironmentViewManager?
}
