/*
 * Decodes container inspect JSON into kotlinx.serialization data classes that implement
 * ContainerInspectRecord and its nested State, Config and NetworkSettings types. Each property
 * takes its JSON key from its @SerialName, so those capitalized keys must match exactly.
 */
package com.jetbrains.toolbox.docker.cli.output

import com.jetbrains.toolbox.docker.ContainerInspectRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CliContainerInspectRecord(
  @SerialName("Id") override val id: String,
  @SerialName("Image") override val image: String,
  @SerialName("State") override val state: CliState,
  @SerialName("Config") override val config: CliConfig,
  @SerialName("NetworkSettings") override val networkSettings: CliNetworkSettings,
) : ContainerInspectRecord {

  /**
   * Only isRunning overrides the shared State contract; status, isPaused and isRestarting are
   * decoded but reachable only through this class.
   */
  @Serializable
  data class CliState(
    @SerialName("Status")
    val status: String,
    @SerialName("Running")
    override val isRunning: Boolean,
    @SerialName("Paused")
    val isPaused: Boolean,
    @SerialName("Restarting")
    val isRestarting: Boolean,
  ) : ContainerInspectRecord.State

  /**
   * Env is decoded through MapSerializerAsEnvList instead of as a plain JSON object, unlike
   * Labels.
   */
  @Serializable
  data class CliConfig(
    @SerialName("Env")
    @Serializable(MapSerializerAsEnvList::class)
    override val env: Map<String, String>,
    @SerialName("Labels")
    override val labels: Map<String, String>,
  ) : ContainerInspectRecord.Config

  /**
   * Each Ports key must decode into a CliExposedPort and maps to its list of bindings.
   */
  @Serializable
  data class CliNetworkSettings(
    @SerialName("Ports")
    override val ports: Map<CliExposedPort, List<CliBinding>>,
  ) : ContainerInspectRecord.NetworkSettings
}
