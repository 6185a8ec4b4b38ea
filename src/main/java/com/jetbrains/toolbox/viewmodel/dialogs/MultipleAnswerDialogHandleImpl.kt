/*
 * Requests text input repeatedly through one dialog: each request publishes a one-shot callback
 * into the shared flow and suspends until the dialog invokes it. Calling close completes the
 * shared deferred that marks the dialog as closed.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MultipleAnswerDialogHandleImpl(
    private val inputRequestFlow: MutableStateFlow<((String) -> Unit)?>,
    private val closed: CompletableDeferred<Unit>
) : MultipleAnswerDialogHandle {

    /**
     * Serializes requests, so a second call cannot replace the callback of one still waiting.
     */
    private val requestMutex: Mutex = Mutex()

    override suspend fun request(): String = requestMutex.withLock {
        val answerDeferred = CompletableDeferred<String>()
        // The callback clears the flow before completing, so no input is offered until the next
        // request.
        inputRequestFlow.value = { input ->
            inputRequestFlow.value = null
            answerDeferred.complete(input)
        }
        answerDeferred.await()
    }

    override suspend fun close() {
        closed.complete(Unit)
    }
}
