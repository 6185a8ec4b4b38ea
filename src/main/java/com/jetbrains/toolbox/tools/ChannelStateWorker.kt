/*
 * Defines a handler for one State class; handling a state of that class may yield a ChannelEvent.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlin.reflect.KClass

interface ChannelStateWorker<CS : State> {
    val state: KClass<CS>
    suspend fun handle(state: CS): ChannelEvent?
}
