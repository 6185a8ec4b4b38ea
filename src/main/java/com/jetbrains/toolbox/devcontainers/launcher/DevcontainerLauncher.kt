/*
 * Contract for starting an IDE backend inside a given devcontainer.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.devcontainers.Devcontainer

internal interface DevcontainerLauncher {
  suspend fun launch(devcontainer: Devcontainer)
}
