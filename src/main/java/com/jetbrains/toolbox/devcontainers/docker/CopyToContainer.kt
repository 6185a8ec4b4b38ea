/*
 * Both functions push content from a local file into a running Docker container through
 * DockerEngine.copyToContainer. The first wraps one regular file in a tar stream under a new name;
 * the second decompresses a gzip tar file and streams its entries.
 */
package com.jetbrains.toolbox.devcontainers.docker

import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.io.asTarArchiveInputStream
import kotlinx.coroutines.CoroutineScope
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.tinylog.kotlin.Logger
import java.io.BufferedInputStream
import java.nio.file.Files
import java.nio.file.Path

suspend fun Path.copyRegularFileToContainer(
    dockerEngine: DockerEngine,
    containerId: String,
    targetDir: String,
    targetName: String,
    coroutineScope: CoroutineScope
) : String {
    Logger.info { "Copying $this to Docker container $containerId to $targetDir" }
    // The tar stream is closed by use once the copy returns, including when copyToContainer
    // throws.
    this.asTarArchiveInputStream(coroutineScope, targetName, true).use { targetFile ->
        dockerEngine.copyToContainer(targetFile, containerId, targetDir)
    }
    // The container path is built by joining the arguments, so "/tmp" and "a.sh" give "/tmp/a.sh".
    return "$targetDir/$targetName"
}

suspend fun Path.extractTarArchiveToContainer(
    dockerEngine: DockerEngine,
    containerId: String,
    targetPath: String
) {
    Logger.info { "Extracting $this to Docker container $containerId to $targetPath" }
    // The file must be gzip-compressed, since GzipCompressorInputStream fails on a missing gzip
    // header; the nested use blocks close the streams innermost first.
    Files.newInputStream(this).buffered().use { inputStream ->
        GzipCompressorInputStream(inputStream).use { gzipInputStream ->
            TarArchiveInputStream(gzipInputStream).use { tarArchiveInputStream ->
                dockerEngine.copyToContainer(tarArchiveInputStream, containerId, targetPath)
            }
        }
    }
}
