/*
 * Shows UI dialogs one at a time and returns each user's answer to the suspended caller. Every
 * dialog is wrapped with a suspending close condition and passed through showDialog. showDialog
 * holds a mutex, publishes the view model in dialogRequests, shows the window and waits for the
 * close condition. Most methods build the view model through dialogFactory, whose close condition
 * is the same deferred that the view model's callback completes. The authentication dialog instead
 * runs in the background and returns a handle that shares an input flow and a close signal with
 * its view model.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class DialogManagerImpl(
    private val scope: CoroutineScope,
    private val windowManager: WindowManager,
) : DialogManager {

    private val dialogMutex = Mutex() // dialogs can currently be shown one by one
    /**
     * Holds the view model of the dialog currently shown, and null while none is shown.
     */
    val dialogRequests = MutableStateFlow<DialogViewModel?>(null)


    /**
     * Keeps the lock until awaitClosed returns, so a second caller suspends here until the first
     * dialog closes.
     */
    internal suspend fun showDialog(repr: InternalDialogRepresentation) {
        dialogMutex.withLock {
            try {
                Logger.info("Showing dialog of type: ${repr.viewModel::class.java.name}")
                dialogRequests.value = repr.viewModel
                windowManager.showWindow()
                repr.awaitClosed()
            } finally {
                // Runs even on cancellation or failure, so a stale view model is never left
                // published after the lock is released.
                dialogRequests.value = null
                Logger.info("Closing dialog of type: ${repr.viewModel::class.java.name}")
            }
        }
    }

    override suspend fun showAuthenticationDialog(
        devEnvironmentId: String,
        body: StateFlow<String>,
        error: StateFlow<String>
    ): MultipleAnswerDialogHandle {

        // Shared by the view model, which reads it, and the handle, so the handle can supply the
        // current input callback.
        val internalInputRequests = MutableStateFlow<((String) -> Unit)?>(null)
        val closed = CompletableDeferred<Unit>()

        val viewModel =
            AuthenticationDialogViewModel(devEnvironmentId, body, error, internalInputRequests.asStateFlow())
        // The dialog stays open until closed is completed, and only the handle receives closed.
        val internalRepr = InternalDialogRepresentation(viewModel) { closed.await() }
        val handle = MultipleAnswerDialogHandleImpl(internalInputRequests, closed)

        // Launched rather than awaited, so the caller gets the handle immediately while the dialog
        // may still be queued behind others.
        scope.launch {
            showDialog(internalRepr)
        }

        return handle
    }

    override suspend fun showSshEnvironmentAdditionDialog(
        host: String,
        user: String?,
        port: Int?
    ) = dialogFactory { answer -> SshEnvironmentAdditionDialogViewModel(host, user, port) { answer.complete(it) } }

    override suspend fun showNewParameterDialog(title: String): Pair<String, String>? =
        dialogFactory { answer -> NewParameterDialogViewModel(title) { answer.complete(it) } }

    override suspend fun showConcurrentConnectionDialog(address: String, hostIdentity: String): Boolean =
        dialogFactory { answer -> ConcurrentAgentConnectionDialogViewModel(address, hostIdentity) { answer.complete(it) } }

    private suspend fun <T> withAnswer(block: suspend (CompletableDeferred<T>) -> T): T {
        val completable = CompletableDeferred<T>()
        return block(completable)
    }

    /**
     * The view model's callback completes answer, which also ends showDialog. For example, a
     * confirmation callback given true lets awaitClosed return, resets dialogRequests, and then
     * answer.await() returns true immediately.
     */
    private suspend fun <T> dialogFactory(viewModelFactory: (CompletableDeferred<T>) -> DialogViewModel): T {
        return withAnswer { answer ->
            viewModelFactory(answer).run {
                showDialog(InternalDialogRepresentation(this) { answer.await() })
            }
            answer.await()
        }
    }

    override suspend fun showSshAgentAdditionConfirmationDialog(keyPath: String) = dialogFactory { answer ->
        SshAgentAdditionConfirmationViewModel(keyPath) {
            answer.complete(it)
        }
    }

    override suspend fun showSshFingerprintConfirmationDialog(
        prompt: String,
        fingerprint: String?,
        host: String?
    ) = dialogFactory { answer ->
        SshFingerprintConfirmationViewModel(prompt, fingerprint, host) { answer.complete(it) }
    }

    override suspend fun showToolInstallationMayFailDialog(reason: String) =
        dialogFactory { answer ->
            ToolInstallationMayFailDialogViewModel(reason) { answer.complete(it) }
        }

    /**
     * The type is fixed to Unit because the callback completes with Unit whatever it receives.
     */
    override suspend fun showSshAddFailureDialog(keyPath: String, reason: String) = dialogFactory<Unit> { answer ->
        SshAddFailureDialogViewModel(keyPath, reason) { answer.complete(Unit) }
    }

    override suspend fun showShouldQuitServerWithConcurrentConnectionDialog(address: String, hostIdentity: String) =
        dialogFactory { answer ->
            AgentQuitWithConcurrentConnectionDialogViewModel(address, hostIdentity) { answer.complete(it) }
        }

    override suspend fun showConfirmation(
        title: String,
        message: String,
        confirmButtonText: String,
        cancelButtonText: String
    ): Boolean = dialogFactory { answer ->
        ConfirmationDialogViewModel(title, message, confirmButtonText, cancelButtonText) { answer.complete(it) }
    }
}
