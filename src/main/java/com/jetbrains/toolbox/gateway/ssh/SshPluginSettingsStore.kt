package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint

import kotlinx.serialization.Serializable

/**
 * Serializable settings holding a mutable list of Endpoint remotes, empty when the field is
 * absent.
 */
@Serializable
data class SshPluginSettingsStore(
    val remotes: MutableList<Endpoint> = mutableListOf(),
)
