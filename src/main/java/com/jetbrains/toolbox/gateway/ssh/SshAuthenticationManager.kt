/*
 * Routes SSH authentication prompts for each session to handlers that may use a stored password, a
 * passphrase prompt or a fingerprint dialog. Sessions live in a state flow map keyed by session
 * id. createSession adds a session and reportAskpassRequest records a pending request;
 * requestInput waits for both before passing the prompt to the session. closeSession closes the
 * session at once and removes it after a delay. Within a session, password dialogs are serialized
 * by a mutex and reuse one dialog, and an open-dialog counter lets
 * collectAuthSessionForEnvironment run a callback while a dialog is visible.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class SshAuthenticationManager(
    private val dialogManager: DialogManager,
    private val passwordStore: SshPasswordStore,
    private val scope: CoroutineScope,
) {

    companion object {
        /**
         * Bounds how long requestInput and reportError wait for a request or an open session, and
         * how long closeSession keeps a closed session in the map.
         */
        private val SESSION_AWAIT_TIMEOUT = 30.toDuration(DurationUnit.SECONDS)
    }

    internal class AuthenticationSession(
        val id: DevEnvironmentId,
        private val dialogManager: DialogManager,
        passwordStore: SshPasswordStore,
        shouldAskForPassword: Boolean,
        private val scope: CoroutineScope,
    ) {
        private val mutex = Mutex()
        /**
         * Completed by close; isClosed reads it, and getPassword's select returns null once it
         * completes, releasing a waiting caller.
         */
        private val closed = CompletableDeferred<Unit>()

        /**
         * The dialog keeps this flow, so when a reused dialog is asked again it shows the prompt
         * that getPassword wrote here.
         */
        private val bodyState = MutableStateFlow("")

        /**
         * Set by reportError and cleared after each answer, so an error stays visible only until
         * the next reply.
         */
        private val errorState = MutableStateFlow<String?>(null)

        /**
         * Stored when the first dialog opens so that later prompts call request on the same
         * dialog; close closes it.
         */
        private var authDialogHandle: MultipleAnswerDialogHandle? = null

        /**
         * requestInput asks the handlers in this order and returns the first non-null result, so
         * the password handler is consulted before the passphrase and fingerprint handlers.
         */
        private val handlers = listOfNotNull(
            PasswordPromptHandler(
                passwordStore,
                shouldAskForPassword,
                object : UserInput {
                    override suspend fun ask(prompt: String): String? {
                        return getPassword(prompt)
                    }
                }
            ),
            PassphrasePromptHandler(object : UserInput {
                override suspend fun ask(prompt: String): String? {
                    return getPassword(prompt)
                }
            }),
            FingerprintPromptHandler.Ask(object : FingerprintUserInput {
                override suspend fun ask(prompt: String, host: String?, fingerprint: String?): Boolean {
                    return getFingerprintConfirmation(prompt, host, fingerprint)
                }
            })
        )

        /**
         * Completed when the user answers with an empty string; afterwards getPassword returns an
         * empty string without showing a dialog.
         */
        private val dismissed = CompletableDeferred<Unit>()
        /**
         * Number of dialogs currently open; the finally block in withDialogCounter restores it
         * even when the dialog throws.
         */
        private val dialogStack = MutableStateFlow(0)

        val dialogVisible: StateFlow<Boolean>
            get() = dialogStack.mapState { it > 0 }

        private inline fun <T> withDialogCounter(block: () -> T): T {
            dialogStack.update { it + 1 }
            try {
                return block()
            } finally {
                dialogStack.update { it - 1 }
            }
        }

        suspend fun requestInput(prompt: String): String? {
            handlers.forEach { handler ->
                handler.onData(prompt, id)?.let { result ->
                    return result
                }
            }

            return null
        }

        private suspend fun getFingerprintConfirmation(prompt: String, host: String?, fingerprint: String?): Boolean {
            return withDialogCounter {
                // A null result from the dialog counts as rejection.
                dialogManager.showSshFingerprintConfirmationDialog(prompt, fingerprint, host) == true
            }
        }

        private suspend fun getPassword(prompt: String): String? {
            // Concurrent prompts on one session wait here, so only one password request uses the
            // shared dialog at a time.
            return mutex.withLock {
                if (dismissed.isCompleted) return ""

                bodyState.value = prompt

                // The answer is awaited in a separate coroutine so that the select below can
                // return null as soon as the session closes.
                val asyncAnswer = scope.async {
                    // Only the first call opens a dialog, inside the counter; later calls use the
                    // stored handle.
                    val answer = authDialogHandle?.request() ?: withDialogCounter {
                        dialogManager.showAuthenticationDialog(
                            id.environmentId,
                            bodyState,
                            errorState.mapState { it.orEmpty() }
                        ).also {
                            authDialogHandle = it
                        }?.request()
                    }
                    errorState.value = null
                    // An empty answer counts as dismissal: the session closes and later prompts
                    // get an empty string right away.
                    if (answer == "") {
                        dismissed.complete(Unit)
                        close()
                    }
                    return@async answer
                }

                // Returns the dialog answer, or null if the session closes first.
                return@withLock select {
                    asyncAnswer.onAwait { it }
                    closed.onAwait { null }
                }
            }
        }

        suspend fun close() {
            authDialogHandle?.close()

            closed.complete(Unit)
        }

        fun reportError(error: String) {
            errorState.value = error
        }

        val isClosed: Boolean
            get() = closed.isCompleted
    }

    private val authenticationSessions = MutableStateFlow(mapOf<String, AuthenticationSession>())

    private val authenticationSessionsMutex = Mutex()

    /**
     * collectLatest restarts on every map change and cancels the previous inner collection; the
     * handler runs each time the first open session for this environment reports a visible dialog.
     */
    suspend fun collectAuthSessionForEnvironment(id: DevEnvironmentId, handler: suspend () -> Unit) {
        authenticationSessions.collectLatest { sessions ->
            val session = sessions.values.find { it.id == id && !it.isClosed } ?: return@collectLatest
            session.dialogVisible.collectLatest { visible ->
                if (visible) handler()
            }
        }
    }

    private val askpassRequestStates = MutableStateFlow<List<String>>(emptyList())

    /**
     * The id is appended even if it is already present; requestInput's minus removes only one
     * occurrence, so two reports allow two requests.
     */
    suspend fun reportAskpassRequest(sessionId: String) {
        authenticationSessionsMutex.withLock {
            askpassRequestStates.value = askpassRequestStates.value.plus(sessionId)
        }
    }

    /**
     * A session with the same id replaces the old one in the map.
     */
    suspend fun createSession(sessionId: String, id: DevEnvironmentId, shouldAskForPassword: Boolean) {
        Logger.debug("Creating session $sessionId")
        authenticationSessionsMutex.withLock {
            authenticationSessions.value = authenticationSessions.value.plus(
                sessionId to AuthenticationSession(
                    id,
                    dialogManager,
                    passwordStore,
                    shouldAskForPassword,
                    scope
                )
            )
        }
    }

    suspend fun reportError(sessionId: String, error: String) {
        // Waits until the session exists and is open, so a report made before createSession still
        // reaches it, and gives up after the timeout.
        withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            authenticationSessions.firstOrNull { sessions ->
                sessions[sessionId]?.isClosed == false
            }?.get(sessionId)
        }?.let { session ->
            if (!session.isClosed) {
                // The stored password is forgotten so that the next prompt asks the user rather
                // than reusing it.
                passwordStore.forgetPassword(session.id)
                session.reportError(error)
            }
        } ?: Logger.debug("Error '$error' ignored because session with id: $sessionId couldn't be found")
    }

    suspend fun closeSession(sessionId: String) {
        Logger.debug("Closing session $sessionId")
        authenticationSessionsMutex.withLock {
            // The entry stays in the map for the timeout after closing; the lookups here skip it
            // because they require isClosed to be false.
            authenticationSessions.value[sessionId]?.close()
        }
        scope.launch {
            delay(SESSION_AWAIT_TIMEOUT)
            authenticationSessionsMutex.withLock {
                authenticationSessions.value = authenticationSessions.value.minus(sessionId)
            }
        }
    }

    suspend fun requestInput(sessionId: String, prompt: String): String? {
        // Wait until the askpass helper has reported a request for this session
        withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            // Throws IllegalStateException if no matching reportAskpassRequest arrives within the
            // timeout.
            askpassRequestStates.first { requests -> sessionId in requests }
        } ?: error("Didn't get input request for sessionId: $sessionId within ${SESSION_AWAIT_TIMEOUT.toIsoString()} timeout")
        authenticationSessionsMutex.withLock {
            askpassRequestStates.value = askpassRequestStates.value.minus(sessionId)
        }

        // Also throws if no open session with this id appears in time.
        val session = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            authenticationSessions.firstOrNull { sessions ->
                sessions[sessionId]?.isClosed == false
            }?.get(sessionId)
        } ?: error("Cannot find authentication session for id: $sessionId")

        return session.requestInput(prompt)
    }

}
