/*
 * Contract for stopping a tool instance, reporting success as a Boolean.
 */
package com.jetbrains.toolbox.tools.model

interface ToolTerminator {
    suspend fun terminate(toolInstance: ToolInstance): Boolean

    /**
     * Default false, so terminators never match unless an implementation overrides this.
     */
    fun isTerminationPurposeEqual(other: ToolTerminator): Boolean = false
}
