/*
 * Holds the agent's build string for environment details.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class AgentInfo(
        val build: String,
)
