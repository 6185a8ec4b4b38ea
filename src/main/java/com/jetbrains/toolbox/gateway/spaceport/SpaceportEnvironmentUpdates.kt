/*
 * Extension functions on SpaceportEnvironment. Five of them build update lambdas from the shared
 * `serverUpdate` helper and differ only in the error id, the title and the `actions` call. The
 * rest show SSH details in popups, supply the state collector, or report a problem.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState

/*
 * The server-side steps of SpaceportEnvironment's actions, run under its state lock: each sends one
 * request and yields the environment as the server returns it, or null (state kept) after showing
 * the error.
 */

private fun SpaceportEnvironment.serverUpdate(errorId: String, title: String, call: suspend (DevEnv) -> Result<DevEnv>): suspend (DevEnv) -> DevEnv? = { env ->
    call(env).onFailure { e ->
        logger.error(e, title)
        // Shows the error id, the localized title, and the exception message unchanged via
        // `pnotr`, or a fixed fallback text when the message is null. Example: a stop that fails
        // with message "timeout" shows "Failed to stop environment" and "timeout" under
        // "env-stop-failed".
        errorsManager.showError(errorId, i18n.ptrl(title), e.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Unknown error, try again later"))
    }.getOrNull()
}

/**
 * Calling this only builds the lambda. Nothing is sent until the state lock runs it with the
 * current DevEnv.
 */
internal fun SpaceportEnvironment.activateEnvironmentUpdate() =
    serverUpdate("env-activate-failed", "Failed to activate environment") { actions.activateDevEnvironment(account, it.id) }

internal fun SpaceportEnvironment.restartEnvironmentUpdate() =
    serverUpdate("env-restart-failed", "Failed to restart environment") { actions.restartDevEnvironment(account, it.id) }

internal fun SpaceportEnvironment.stopEnvironmentUpdate() =
    serverUpdate("env-stop-failed", "Failed to stop environment") { actions.stopDevEnvironment(account, it.id) }

internal fun SpaceportEnvironment.cancelDeletionUpdate() =
    serverUpdate("env-cancel-deletion-failed", "Failed to cancel deletion") { actions.cancelDeletion(account, it.id) }

internal fun SpaceportEnvironment.deleteEnvironmentUpdate() =
    serverUpdate("env-delete-failed", "Failed to delete environment") { actions.deleteDevEnvironment(account, it.id) }

/** Connects or disconnects as the environment's state changes. */
internal fun SpaceportEnvironment.stateLatestCollector(): suspend (RemoteEnvironmentState) -> Unit = EnvironmentStateHandler(this)

/**
 * Both SSH runs show the given text unchanged in an info popup; only their titles differ.
 */
internal suspend fun SpaceportEnvironment.sshConnectionRun(connectionString: LocalizableString) =
    toolboxUi.showInfoPopup(i18n.ptrl("SSH connection"), connectionString)

internal suspend fun SpaceportEnvironment.sshConfigRun(config: LocalizableString) =
    toolboxUi.showInfoPopup(i18n.ptrl("SSH config"), config)

/**
 * Uses the id of `devEnv` as it is at the moment of the call.
 */
internal suspend fun SpaceportEnvironment.reportProblemRun() = reporter.reportProblem(devEnv.id)
