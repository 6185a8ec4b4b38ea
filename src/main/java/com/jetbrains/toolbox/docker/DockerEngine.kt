/*
 * Defines the container operations the rest of the code relies on: listing, inspecting containers
 * and images, starting them, and copying files and running commands inside them. File transfers go
 * through tar archive streams, and commands run as a Process.
 */
package com.jetbrains.toolbox.docker

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

interface DockerEngine {

    fun listContainers(all: Boolean, filter: List<ContainerLsFilter>): List<ContainerLsRecord>
    fun inspectContainer(id: String): ContainerInspectRecord
    fun inspectImage(image: String): ImageInspectRecord

    /**
     * The caller reads from and must close the returned tar stream.
     */
    suspend fun copyFromContainer(containerId: String, pathToCopy: String): TarArchiveInputStream
    suspend fun copyToContainer(tar: TarArchiveInputStream, containerId: String, path: String)

    suspend fun startContainer(containerId: String)
    /**
     * By default the command keeps its working directory, adds no environment, is not interactive
     * and keeps stderr separate.
     */
    suspend fun exec(
        containerId: String,
        command: List<String>,
        workingDirectory: String? = null,
        environment: Map<String, String> = mapOf(),
        interactive: Boolean = false,
        combineStderr: Boolean = false,
    ): Process
}
