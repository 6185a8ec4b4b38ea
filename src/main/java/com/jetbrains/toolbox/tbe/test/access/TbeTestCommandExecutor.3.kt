package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import org.koin.core.component.KoinComponent

/**
 * Routes test access commands to their handlers. Implementing KoinComponent lets members of this
 * class resolve dependencies from the Koin container.
 */
class TbeTestCommandExecutor : KoinComponent {

    // Maps each incoming access command to the handler that runs it and returns its result.
    private suspend fun executeCommand(command: TbeAccessCommand): TbeAccessCommandResult =
        when (command) {
            // This when is the function's value and has no else branch, so every command subtype
            // must be listed here. A new command without a branch stops compilation rather than
            // being silently ignored.
            TbeAccessCommand.Healthcheck -> {
                // Healthcheck does no work and always answers Ok, so a reply shows only that
                // commands are being dispatched.
                TbeAccessCommandResult.Ok
            }

            // Commands without data, like this one, are matched by equality. Commands that carry
            // data are matched with is, so their fields can be read inside the branch.
            TbeAccessCommand.CompleteTechnicalOnboarding -> {
                executeCompleteTechnicalOnboarding()
            }

            TbeAccessCommand.ListIdes -> {
                executeListIdes()
            }

            is TbeAccessCommand.ListIdeVersions -> {
                executeListIdeVersions(command.id)
            }

            TbeAccessCommand.ListInstalledIdes -> {
                executeListInstalledIdes()
            }

            TbeAccessCommand.JoinTBE -> {
                executeJoinTBE()
            }

            TbeAccessCommand.AwaitJoinTBE -> {
                executeAwaitJoinTBE()
            }

            is TbeAccessCommand.InstallIde -> {
                executeInstallIde(command.id, command.version)
            }

            TbeAccessCommand.CheckIfJoinedTBE -> {
                executeCheckIfJoinedTBE()
            }

            is TbeAccessCommand.RunIde -> {
                executeRunIde(command.id)
            }

            is TbeAccessCommand.UninstallIde -> {
                executeUninstallIde(command.id)
            }

            TbeAccessCommand.LeaveTbe -> {
                executeLeaveTbe()
            }

            is TbeAccessCommand.CheckIfUpdateAvailable -> {
                executeCheckIfUpdateAvailable(command.id)
            }

            is TbeAccessCommand.Update -> {
                executeUpdate(command.id)
            }

            is TbeAccessCommand.ChangeIdeUpdateQuality -> {
                // The whole command is handed on rather than single fields, so the handler reads
                // the fields it needs itself.
                executeChangeIdeUpdateQuality(command)
            }

            is TbeAccessCommand.CheckIfDowngradeAvailable -> {
                executeCheckIfDowngradeAvailable(command.id)
            }

            is TbeAccessCommand.Downgrade -> {
                executeDowngrade(command.id)
            }

            TbeAccessCommand.CheckForUpdates -> {
                executeCheckForUpdates()
            }

            is TbeAccessCommand.ResetSettings -> {
                executeResetSettings(command.id)
            }

            TbeAccessCommand.GetAppState -> {
                executeGetAppState()
            }

            TbeAccessCommand.ExitToolbox -> {
                executeExitToolbox()
            }

            TbeAccessCommand.CheckIfToolboxVersionRestricted -> {
                executeCheckIfToolboxVersionRestricted()
            }

            is TbeAccessCommand.GetInstalledIdeInfo -> {
                // Unlike its neighbours, this branch calls the lookup directly, so the result is
                // whatever findLocalToolInfo returns for the id.
                findLocalToolInfo(command.id)
            }

            is TbeAccessCommand.Login -> {
                executeLogin(command.accountData)
            }

            TbeAccessCommand.Logout -> {
                executeLogout()
            }

            is TbeAccessCommand.AuthorizeOnAgent -> {
                // Remote-dev commands go through the object returned by
                // getRemoteDevCommandExecutor, which is called again for each command. Each of
                // these calls passes the command's connection as the first argument.
                getRemoteDevCommandExecutor().authorizeOnAgent(
                    command.connection, command.accountData
                )
            }

            is TbeAccessCommand.InstallRemoteIde -> {
                getRemoteDevCommandExecutor().installRemoteTool(
                    command.connection, command.ideId
                )
            }

            is TbeAccessCommand.RunIdeInRemoteDev -> {
                getRemoteDevCommandExecutor().runIdeInRemoteDevMode(
                    command.connection, command.ideId, command.projectPath
                )
            }

            is TbeAccessCommand.CreateRemoteSshEnvironment -> {
                getRemoteDevCommandExecutor().createEnvironment(command.connection)
            }

            is TbeAccessCommand.CollectRemoteLogs -> {
                getRemoteDevCommandExecutor().collectLogs(command.connection, command.backendChannelId)
            }

            TbeAccessCommand.ShowWindow -> {
                executeShowWindow()
            }

            TbeAccessCommand.HideWindow -> {
                executeHideWindow()
            }

            TbeAccessCommand.GetHandledUrls -> {
                executeGetHandledUrls()
            }

            is TbeAccessCommand.IsLocalToolRunning -> {
                executeIsLocalToolRunning(command.id)
            }

            is TbeAccessCommand.IsRemoteToolRunning -> {
                executeIsRemoteToolRunning(command.connection, command.id)
            }

            is TbeAccessCommand.UpdateToolbox -> {
                executeToolboxUpdate(command.feedSource, command.feedUrl, command.updateFilter)
            }

            TbeAccessCommand.GetToolboxInfo -> {
                executeGetToolboxInfo()
            }

            is TbeAccessCommand.GetUserPreferences -> {
                executeGetUserPreferences(command.path, command.key)
            }

            TbeAccessCommand.GetUserAgreementConfig -> {
                executeGetUserAgreementConfig()
            }

            TbeAccessCommand.GetUserAgreement -> {
                executeGetUserAgreementInfo()
            }

            is TbeAccessCommand.UpdateUserAgreement -> {
                executeUpdateUserAgreement(command.agreement)
            }

            is TbeAccessCommand.EnableStatistics -> {
                executeEnableStatistics(command.enabled)
            }

            is TbeAccessCommand.CleanUpDownloadCache -> {
                // The force flag is passed through unchanged, and cleanUpDownloadCache decides
                // what it means.
                cleanUpDownloadCache(command.force)
            }

            is TbeAccessCommand.GetDownloadCacheSize -> {
                // This is matched with is although no field is read, since only the type selects
                // the branch.
                getDownloadCacheSize()
            }

            is TbeAccessCommand.GetInstalledPlugins -> {
                executeGetInstalledPlugins()
            }

            TbeAccessCommand.ForceLogsFlush -> {
                executeForceLogsFlush()
            }

            is TbeAccessCommand.GetCodeCanvasLoginUrl -> {
                // CodeCanvas commands all go through getCodeCanvasCommandExecutor. Login takes a
                // host, the authorization check takes no argument, creation takes a templateId,
                // and the rest are keyed by devEnvId.
                getCodeCanvasCommandExecutor().initiateLogin(command.host)
            }

            is TbeAccessCommand.IsCodeCanvasPluginAuthorized -> {
                getCodeCanvasCommandExecutor().isPluginAuthorized()
            }

            is TbeAccessCommand.CreateCodeCanvasDevEnv -> {
                getCodeCanvasCommandExecutor().createDevEnvironment(command.templateId)
            }

            is TbeAccessCommand.QueryCodeCanvasDevEnvStatus -> {
                getCodeCanvasCommandExecutor().queryDevEnvStatus(command.devEnvId)
            }

            is TbeAccessCommand.StopCodeCanvasDevEnv -> {
                getCodeCanvasCommandExecutor().stopDevEnvironment(command.devEnvId)
            }

            is TbeAccessCommand.DeleteCodeCanvasDevEnv -> {
                getCodeCanvasCommandExecutor().deleteDevEnvironment(command.devEnvId)
            }

            is TbeAccessCommand.InstallCodeCanvasFrontend -> {
                getCodeCanvasCommandExecutor().installFrontEnd(command.devEnvId, command.remoteDevToolInfo)
            }

            is TbeAccessCommand.GetCodeCanvasSshConnectionCommand -> {
                getCodeCanvasCommandExecutor().getSshConnectionCommand(command.devEnvId)
            }

            is TbeAccessCommand.GetCodeCanvasSshKeys -> {
                getCodeCanvasCommandExecutor().getSshKeys(command.devEnvId)
            }

            is TbeAccessCommand.OpenCodeCanvasFrontend -> {
                getCodeCanvasCommandExecutor().runAfterCreationHandle(command.devEnvId, command.remoteDevToolInfo)
            }

            is TbeAccessCommand.CollectCodeCanvasRemoteLogs -> {
                getCodeCanvasCommandExecutor().collectRemoteLogs(command.devEnvId, command.backendChannelId)
            }
        }
}
