/*
 * Sealed state type: a Loading singleton, or an Error holding a message and an optional cause.
 */
package com.jetbrains.toolbox.gateway.spaceport

sealed class State {
    data object Loading : State()
    class Error(val message: String, val error: Throwable? = null) : State()
}
