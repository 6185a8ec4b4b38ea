/*
 * Finds a container's home directory by running a shell command inside it.
 */
package com.jetbrains.toolbox.docker

import com.jetbrains.toolbox.docker.io.lastLineInOutput

private fun String.sh(): List<String> =
    listOf("/bin/sh", "-c", this)

suspend fun DockerEngine.homeDirectory(containerId: String): String {
    // The escaped dollar sign lets the container's shell expand HOME; null output makes
    // checkNotNull throw IllegalStateException.
    return checkNotNull(exec(containerId, "echo \$HOME".sh()).lastLineInOutput())
}
