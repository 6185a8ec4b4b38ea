package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.ToolStatus
import kotlinx.coroutines.flow.StateFlow

/**
 * Status and state come back as nullable StateFlows, so callers must handle null before
 * collecting. Every member suspends and must be called from a coroutine.
 */
interface ToolProcess {

    /**
     * Retrieve the health status of the tool.
     */
    suspend fun getStatus(): StateFlow<ToolStatus>

    /**
     * Retrieve the state of the current tool process report and update if its value changes.
     */
    suspend fun getState(): StateFlow<ToolProcessState>

    /**
     * Instruct the tool process should be shutdown.
     * It is recommended for [shutdown] requests to be handled quickly ideally without waiting for further user input
     * * For [force]=false we recommend to prompt the user if the shutdown will result in data loss or not.
     * * For [force]=true the user should be warned of the consequences.
     */
    suspend fun shutdown(force: Boolean)
}
