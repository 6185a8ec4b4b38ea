/*
 * Contract for recording throwables and exposing the recorded list as an observable, writable
 * state flow.
 */
package com.jetbrains.toolbox.ea

import kotlinx.coroutines.flow.MutableStateFlow

interface ExceptionCollector {

    fun log(t: Throwable)

    val exceptions: MutableStateFlow<List<ExceptionData>>
}
