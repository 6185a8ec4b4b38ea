package com.jetbrains.toolbox.docker.cli

import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.ContainerLsFilter
import com.jetbrains.toolbox.docker.ContainerLsRecord
import com.jetbrains.toolbox.docker.ImageInspectRecord
import com.jetbrains.toolbox.docker.cli.output.CliContainerInspectRecord
import com.jetbrains.toolbox.docker.cli.output.CliContainerLsRecord
import com.jetbrains.toolbox.docker.cli.output.CliImageInspectRecord

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import org.jetbrains.annotations.VisibleForTesting

/**
 * Unknown keys are skipped so Docker output fields that the records don't declare don't make
 * decoding fail.
 */
private val json = Json {
  ignoreUnknownKeys = true
}

@VisibleForTesting
internal fun String.decodeAsDockerPsRecord(): ContainerLsRecord {
  return json.decodeFromString(CliContainerLsRecord.serializer(), this)
}

/**
 * Docker inspect prints a JSON array even for a single target, so it is decoded as a list.
 */
internal fun String.decodeDockerInspectOutput(): List<ContainerInspectRecord> {
  return json.decodeFromString(ListSerializer(CliContainerInspectRecord.serializer()), this)
}

internal fun String.decodeDockerInspectImageOutput(): List<ImageInspectRecord> {
  return json.decodeFromString(ListSerializer(CliImageInspectRecord.serializer()), this)
}

private fun ContainerLsFilter.toCliArguments() =
  when (this) {
    is ContainerLsFilter.Label -> {
      // With a value, key app and value web give label="app=web"; with no value, only the key is
      // matched.
      val filterLabelValue = if (value != null) "\"$key=$value\"" else key
      listOf("--filter", "label=$filterLabelValue") // There should be double quotes
    }
  }
