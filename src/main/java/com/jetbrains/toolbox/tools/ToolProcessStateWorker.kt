package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.reflect.KClass

/** Does the work of one tool process state and returns the event that ends it. */
interface ToolProcessStateWorker<S : ToolProcessState> {
    val state: KClass<S>
    suspend fun handle(state: S): ToolProcessEvent?
}
