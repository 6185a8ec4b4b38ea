/*
 * Defines starting an askpass service for a handler within a coroutine scope.
 */
package com.jetbrains.toolbox.opensshAskpass

import kotlinx.coroutines.CoroutineScope

interface AskpassServiceStarter {
    fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassService
}
