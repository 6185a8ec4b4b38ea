/*
 * Serializable wrapper nesting VSCodeTbaConfig beside the nullable tbeMachineConfigPath string.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class VSCodeConfig(
    val tba: VSCodeTbaConfig,
    val tbeMachineConfigPath: String?
)
