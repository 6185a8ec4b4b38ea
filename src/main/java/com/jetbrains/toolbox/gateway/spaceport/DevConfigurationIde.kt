/*
 * Serializable IDE choice: type, optional preferred version, and VM options.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class DevConfigurationIde(
    val ideType: IdeType,
    @Serializable(with = PrefferedIdeVersionSerializer::class)
    val version: PreferredIdeVersion?,
    val vmOptions: List<String> = emptyList(),
)
