/*
 * Runs registered shutdown hooks, then ends the process with status 0. exit starts the hook run
 * and races it against a one-second delay, so the process ends about then even if hooks stall. One
 * mutex guards the hook list for adding, removing and running hooks.
 */
package com.jetbrains.toolbox

import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class ExitTriggerImpl(private val coroutineScope: CoroutineScope) : ExitTrigger {

    internal val timeout = 1.seconds
    private val lock = Mutex()
    private val hooks = mutableListOf<suspend () -> Unit>()

    override suspend fun exit(reason: String): Nothing = withContext(coroutineScope.coroutineContext) {
        Logger.info("Shutting down. Reason: $reason")
        launch {
            invokeHooksAndExit()
        }
        // This fallback exit fires if the hook run has not ended the process within timeout, for
        // example when a hook ignores cancellation.
        delay(timeout)
        exitProcess(0)
    }

    override fun triggerExit(reason: String) {
        coroutineScope.launch {
            exit(reason)
        }
    }

    internal suspend fun invokeHooksAndExit(): Nothing {
        lock.withLock {
            // This waits for every launched hook to finish or time out before exitProcess runs.
            coroutineScope {
                // run every hook concurrently, each bounded by the timeout
                hooks.forEach {
                    launch {
                        withTimeoutOrNull(timeout) {
                            try {
                                it()
                            } catch (t: Throwable) {
                                // a failing hook must not prevent the exit
                            }
                        }
                    }
                }
            }

            exitProcess(0)
        }
    }

    override fun beforeExit(block: suspend () -> Unit) {
        // The add runs asynchronously, so the hook may not be registered yet when this returns.
        coroutineScope.launch {
            lock.withLock {
                hooks.add(block)
            }
        }
    }

    override fun unregisterBeforeExitCallback(callback: suspend () -> Unit) {
        coroutineScope.launch {
            lock.withLock {
                // remove matches by equality, so pass the same lambda instance that was
                // registered.
                hooks.remove(callback)
            }
        }
    }

}
