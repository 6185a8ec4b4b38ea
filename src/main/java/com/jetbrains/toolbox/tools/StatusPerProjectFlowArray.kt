/*
 * Supplies a fresh array of nulls, one slot per given flow, each time it is invoked.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow

internal class StatusPerProjectFlowArray(private val flowArray: Array<out Flow<*>>) : () -> Array<ToolProcessState?> {
    override fun invoke(): Array<ToolProcessState?> = arrayOfNulls(flowArray.size)
}
