/*
 * Reads one regular file from a container as text, through a tar stream.
 */
package com.jetbrains.toolbox.docker

suspend fun DockerEngine.getFileContentFromContainer(containerId: String, path: String): String =
    copyFromContainer(containerId, path).use {
        // Only the first tar entry is read; an empty archive throws.
        val tarEntry = it.nextTarEntry ?: error("Expected tar entry is absent")
        // A directory or other non-file entry throws instead of returning text.
        if (tarEntry.isFile) {
            it.bufferedReader().readText()
        } else {
            error("The tar entry $tarEntry is expected to correspond to a regular file")
        }
    }
