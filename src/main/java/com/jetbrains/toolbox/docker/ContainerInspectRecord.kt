/*
 * Describes the fields read from inspecting one container: its id, image, running state,
 * environment and labels, and port mappings.
 */
package com.jetbrains.toolbox.docker

interface ContainerInspectRecord {
    val id: String
    val image: String
    val state: State
    val config: Config
    val networkSettings: NetworkSettings

    interface Config {
        val env: Map<String, String>
        val labels: Map<String, String>
    }

    interface State {
        val isRunning: Boolean
    }

    interface NetworkSettings {

        /**
         * Each exposed container port maps to its list of bindings.
         */
        val ports: Map<out ExposedPort, List<Binding>>

    }
}
