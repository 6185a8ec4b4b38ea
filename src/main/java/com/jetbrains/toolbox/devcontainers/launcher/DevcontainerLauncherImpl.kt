package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.InspectContainerResult

/**
 * Throws if inspection did not succeed or the backend-port label is missing; a non-numeric label
 * fails in toInt.
 */
private fun Devcontainer.retrieveIdeBackendPort(): Int =
  when (val inspectContainerResult = this.inspectInfo.value) {
    is InspectContainerResult.Success ->
      inspectContainerResult.content.config.labels.get("com.intellij.devcontainer.backend.port")
        ?.toInt()
      ?: throw IllegalStateException("Label com.intellij.devcontainer.backend.port is absent")
    else -> throw IllegalStateException("Container inspection state is unsuccessful")
  }
