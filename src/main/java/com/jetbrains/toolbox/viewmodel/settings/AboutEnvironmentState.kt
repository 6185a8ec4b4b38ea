/*
 * Groups OS, hardware, storage and agent details, plus optional connection details.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class AboutEnvironmentState(
        val os: OsInfo,
        val core: CoreInfo,
        val storage: StorageInfo,
        val agent: AgentInfo,
        private val connection: EnvironmentConnectionInfo? = null,
)
