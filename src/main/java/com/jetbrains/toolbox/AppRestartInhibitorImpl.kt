/*
 * Keeps the owners that block a restart as a set in a state flow. preventRestart adds an owner,
 * enableRestart removes it, and requestRestart raises the requested flag, waits until the set is
 * empty, then runs the action. Because owners sit in a set, adding the same owner twice leaves one
 * entry, so one enableRestart call releases it.
 */
package com.jetbrains.toolbox

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class AppRestartInhibitorImpl : AppRestartInhibitor {
    override val restartBlockedBy = MutableStateFlow<Set<AppRestartInhibitor.BlockOwner>>(emptySet())

    private var _restartRequested = MutableStateFlow(false)
    override val restartRequested: StateFlow<Boolean>
        get() = _restartRequested.asStateFlow()

    override fun preventRestart(owner: AppRestartInhibitor.BlockOwner) {
        restartBlockedBy.update { it + owner }
    }

    override fun enableRestart(owner: AppRestartInhibitor.BlockOwner) {
        restartBlockedBy.update { it - owner }
    }

    override suspend fun requestRestart(action: suspend () -> Nothing): Nothing {
        _restartRequested.value = true
        // Wait in 30-second slices until every blocking owner has released the restart
        while (restartBlockedBy.value.isNotEmpty()) {
            withTimeoutOrNull(30.seconds) {
                Logger.warn("Waiting ${restartBlockedBy.value.size} actions to finish")
                Logger.debug("Running actions: ${restartBlockedBy.value.joinToString()}")
                // Collection stops at the first empty set, so a slice ends early once every owner
                // has been released.
                restartBlockedBy.takeWhile { it.isNotEmpty() }.collect { }
            }
        }
        Logger.info("Restart is no longer blocked, proceeding")
        try {
            action()
        } catch (e: Throwable) {
            Logger.info("Restart action failed. Allowing other actions to run.")
            // The flag is reset only on failure, since an action that succeeds never returns.
            _restartRequested.value = false
            throw e
        }
    }
}
