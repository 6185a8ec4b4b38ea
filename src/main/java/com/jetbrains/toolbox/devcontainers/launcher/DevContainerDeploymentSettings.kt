/*
 * Holds the library's default DeploymentSettings in one module-internal constant for shared use.
 */
@file:JvmName("DevcontainersConnectionKt")

package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings

internal val DEV_CONTAINER_DEPLOYMENT_SETTINGS = DeploymentSettings.default
