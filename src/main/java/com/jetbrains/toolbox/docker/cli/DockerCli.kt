/*
 * Carries out Docker engine operations by running the docker command-line tool in two ways.
 * Queries (ps, inspect) run to completion through ProcessRunner, and their output is collected
 * into strings and decoded from JSON. Copy, start and exec instead start a live Process whose
 * streams are consumed here or by the caller. All decoding shares one Json instance that ignores
 * unknown keys, and container filters become --filter arguments before the command is built.
 */
package com.jetbrains.toolbox.docker.cli

import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.ContainerLsFilter
import com.jetbrains.toolbox.docker.ContainerLsRecord
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.ImageInspectRecord
import com.jetbrains.toolbox.docker.io.copyTarStreamTo
import com.jetbrains.toolbox.docker.util.startProcess
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.tinylog.kotlin.Logger
import java.io.File
import com.jetbrains.toolbox.docker.cli.output.CliContainerInspectRecord
import com.jetbrains.toolbox.docker.cli.output.CliContainerLsRecord
import com.jetbrains.toolbox.docker.cli.output.CliImageInspectRecord
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.VisibleForTesting

/**
 * Implementation of [DockerEngine] that is using Docker CLI under the hood.
 */
class DockerCli(
    private val processes: ProcessRunner,
    private val coroutineScope: CoroutineScope
) : DockerEngine {

    /**
     * Builds "ps --format json --no-trunc", then "--all" if requested, then the filter arguments,
     * and decodes each non-blank stdout line as one JSON record. For example, all=true with a
     * label filter of key a and value b gives: ps --format json --no-trunc --all --filter
     * label="a=b".
     */
    override fun listContainers(all: Boolean, filters: List<ContainerLsFilter>): List<ContainerLsRecord> {
        val filterArguments = filters.flatMap { it.toCliArguments() }
        val arguments = buildList {
            addAll(listOf("ps", "--format", "json", "--no-trunc"))
            if (all) {
                add("--all")
            }
            addAll(filterArguments)
        }
        // Only stdout is destructured; the collected stderr text is not read here.
        val (stdout) = runDocker(arguments)
        return stdout
            .lines()
            .filter { it.isNotBlank() }
            .map {
                Logger.trace { "Trying to decode information about Docker container from the line: $it" }
                it.trim().decodeAsDockerPsRecord()
            }
    }

    override fun inspectContainer(id: String): ContainerInspectRecord {
        val (stdout) = runDocker(listOf("inspect", "--type=container", id))
        // docker inspect prints a JSON array, and only its first element is returned; an empty
        // array makes error throw an IllegalStateException naming the id.
        return stdout.decodeDockerInspectOutput()
            .firstOrNull() ?: error("Can't find inspection for $id")
    }

    override fun inspectImage(id: String): ImageInspectRecord {
        val (stdout) = runDocker(listOf("inspect", "--type=image", id))
        return stdout.decodeDockerInspectImageOutput()
            .firstOrNull() ?: error("Can't find inspection for $id")
    }

    /**
     * With "-" as the destination, docker cp writes a tar archive of the source path to stdout.
     * The stream is returned unread, so the caller owns it and drives the process by reading it.
     */
    override suspend fun copyFromContainer(containerId: String, sourcePath: String): TarArchiveInputStream {
        val process = docker(listOf("cp", "$containerId:$sourcePath", "-"))
        return TarArchiveInputStream(process.inputStream)
    }

    override suspend fun copyToContainer(tarInputStream: TarArchiveInputStream, containerId: String, targetPath: String) {
        val arguments = listOf("cp", "-", "$containerId:$targetPath")
        val process = docker(arguments)
        val commandLine = (listOf("docker") + arguments).joinToString(" ")

        // stderr is drained on a separate IO coroutine while stdin is being written below, so
        // neither pipe is left unread during the copy. A nonzero exit code is only logged at trace
        // level, not thrown.
        coroutineScope.launch(Dispatchers.IO) {
            process.errorReader().lineSequence().forEach { line -> Logger.trace("[$commandLine] [stderr] $line") }
            val exitCode = process.waitFor()
            if (exitCode != 0) {
                Logger.trace("[$commandLine] exited with code $exitCode")
            }
        }

        withContext(Dispatchers.IO) {
            // Closing stdin through use ends the tar input for docker cp. This must happen before
            // the waitFor below, because the copy reads stdin until it is closed.
            process.outputStream.use {
                tarInputStream.copyTarStreamTo(process.outputStream)
            }
        }

        // Suspends until the process exits; the exit code is not checked here, only by the
        // background coroutine above.
        withContext(Dispatchers.IO) {
            process.waitFor()
        }
    }

    override suspend fun startContainer(containerId: String) {
        val process = docker(listOf("start", containerId))
        withContext(Dispatchers.IO) {
            // stderr is read fully before waitFor, so the error text is available for the
            // exception if the start fails.
            val errorOutput = process.errorReader().readText()
            val exitCode = process.waitFor()
            if (exitCode != 0) {
                error("Can't start container $containerId, exit code $exitCode: $errorOutput")
            }
        }
    }

    override suspend fun exec(
        containerId: String,
        command: List<String>,
        workingDirectory: String?,
        environment: Map<String, String>,
        interactive: Boolean,
        combineStderr: Boolean
    ): Process {
        // Options go between "exec" and the container id. For example, workingDirectory /w,
        // environment {A=1} and interactive=true give: exec -w /w -e A=1 -i <id> <command...>.
        val options = buildList {
            if (workingDirectory != null) {
                addAll(listOf("-w", workingDirectory))
            }
            addAll(environment.entries.flatMap { (key, value) -> listOf("-e", "$key=$value") })
            if (interactive) {
                add("-i")
            }
        }

        return docker(listOf("exec") + options + containerId + command, combineStderr)
    }

    /**
     * Blocks until docker exits. Each stdout line is stored with a newline so the lines can be
     * split again, while stderr lines are joined with no separator.
     */
    private fun runDocker(arguments: List<String>): ProcessOutput {
        val stdout = StringBuilder()
        val stderr = StringBuilder()
        docker(
            arguments,
            ProcessOutputHandler.ReadLineByLine { stdout.appendLine(it) },
            ProcessOutputHandler.ReadLineByLine(stderr::append)
        )
        return ProcessOutput(stdout.toString(), stderr.toString())
    }

    private fun docker(arguments: List<String>, handleOut: ProcessOutputHandler, handleErr: ProcessOutputHandler) {
        Logger.trace { "Executing `docker ${arguments.joinToString(" ")}`" }
        processes.executeProcessAndWait(
            File("docker"),
            arguments,
            null,
            handleOut,
            handleErr
        )
    }

    /**
     * Starts the process and returns it at once without waiting; when combineStderr is true,
     * startProcess is asked to merge stderr into stdout.
     */
    private suspend fun docker(arguments: List<String>, combineStderr: Boolean = false): Process {
        Logger.trace { "Executing `docker ${arguments.joinToString(" ")}`" }
        return startProcess(listOf("docker") + arguments, combineStderr = combineStderr)
    }
}

/**
 * Unknown keys are ignored, so extra fields in docker's JSON do not make decoding fail.
 */
private val json = Json {
  ignoreUnknownKeys = true
}

@VisibleForTesting
internal fun String.decodeAsDockerPsRecord(): ContainerLsRecord {
  return json.decodeFromString(CliContainerLsRecord.serializer(), this)
}

internal fun String.decodeDockerInspectOutput(): List<ContainerInspectRecord> {
  return json.decodeFromString(ListSerializer(CliContainerInspectRecord.serializer()), this)
}

internal fun String.decodeDockerInspectImageOutput(): List<ImageInspectRecord> {
  return json.decodeFromString(ListSerializer(CliImageInspectRecord.serializer()), this)
}

private fun ContainerLsFilter.toCliArguments() =
  when (this) {
    is ContainerLsFilter.Label -> {
      // With a value, key=value is wrapped in literal double quotes, so key a and value b give
      // label="a=b". Without a value, only the key is used, giving label=a.
      val filterLabelValue = if (value != null) "\"$key=$value\"" else key
      listOf("--filter", "label=$filterLabelValue") // There should be double quotes
    }
  }
