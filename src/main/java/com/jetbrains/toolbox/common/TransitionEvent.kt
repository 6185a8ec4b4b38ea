/*
 * Records one applied transition: the prior state, the new state and the event.
 */
package com.jetbrains.toolbox.common

import kotlinx.serialization.Serializable

@Serializable
data class TransitionEvent<out State : Any, out Event : Any>(val from: State, val to: State, val event: Event)
