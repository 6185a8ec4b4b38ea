/*
 * Wraps the function that computes the next state from a source state and an event.
 */
package com.jetbrains.toolbox.common

data class Transition<Source : State, in Event, out State>(
    val transit: (Source, Event) -> State,
)
