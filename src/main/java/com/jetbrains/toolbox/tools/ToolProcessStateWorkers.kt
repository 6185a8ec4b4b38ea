/*
 * Indexes state workers by the state class each declares and, for a given state, runs the worker
 * registered for that exact class; a subclass state does not match.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.reflect.KClass

/** The tool process state workers by the state each handles, as ChannelStateWorkers for channels. */
class ToolProcessStateWorkers(workers: List<ToolProcessStateWorker<out ToolProcessState>>) {

    /**
     * associateBy keeps the last worker for each class, so a duplicate replaces an earlier one.
     */
    @Suppress("UNCHECKED_CAST")
    private val workers = workers.associateBy { it.state } as Map<KClass<out ToolProcessState>, ToolProcessStateWorker<ToolProcessState>>

    /**
     * Each given worker must be the one kept, so a second worker for the same state fails at
     * construction.
     */
    init {
        workers.forEach { worker ->
            check(this.workers.values.contains(worker)) {
                "Single state worker is allowed for a state ${worker.state}: ${worker::class.simpleName} conflicts with ${this.workers[worker.state]}"
            }
        }
    }

    suspend fun work(state: ToolProcessState): ToolProcessEvent? = workers[state::class]?.handle(state)
}
