/*
 * Defines the transition table for the lifecycle of one tool channel. Each state class lists the
 * events it reacts to, and each handler builds the next state from the current state and the
 * event. Channel, tool and changeOptions are copied into every new state, so the same data follows
 * the tool through installation, update, patching, configuration, recovery and uninstallation. The
 * private updateTo helper decides what happens after an update request from Idle: stay, check for
 * updates first, download the full build, or download patches. abortInstallation and
 * cancelInstallation turn a failure or a cancel into UpdateFailed when the tool is already
 * installed, and into InstallationUnsuccessful when it is still being installed.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import org.tinylog.kotlin.Logger

/**
 * Each call returns a new machine. All handlers are registered on the builder inside apply and
 * sealed by build() at the end, so every transition has to be declared inside this one block.
 */
fun channelStateMachine(initial: State): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
    StateMachine.Builder<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(initial, ChannelEvent.MultiQueueable::class).apply {
        // A fresh installation starts here. The Install request carries its own channel, tool,
        // options and build, so none of the current state's data is reused and downloading starts
        // directly from the request.
        state(State.PrepareInstallation::class) {
            on(ChannelEvent.Request.Install::class) { _, event ->
                ChannelState.Downloading(
                    channel = event.channel,
                    tool = event.tool,
                    changeOptions = event.changeOptions,
                    build = event.build
                )
            }
            // Only the tool is kept from the current state, and the event's error becomes the
            // reason. PrepareInstallationFailed gets no channel and no changeOptions.
            on(ChannelEvent.Failed::class) { current, event ->
                State.PrepareInstallationFailed(
                    tool = current.tool,
                    reason = event.error
                )
            }
        }

        // Idle is where user requests and outside changes begin. Many flows in this table come
        // back to it, either directly or through Refreshing when Refreshed arrives.
        state(ChannelState.Idle::class) {
            on(ChannelEvent.ToolInstanceChanged::class) { state, event ->
                if (event.toolInstance.channel == state.channel && event.toolInstance.tool == state.tool) {
                    state
                } else {
                    ChannelState.Refreshing(
                        channel = event.toolInstance.channel,
                        tool = event.toolInstance.tool,
                        changeOptions = state.changeOptions
                    )
                }
            }
            // Unlike ToolInstanceChanged, this event carries a function that is applied to the
            // current instance. Its result is adopted in place: the state stays Idle with the same
            // changeOptions and no refresh is started.
            on(ChannelEvent.ToolInstanceChangeRequired::class) { state, event ->
                val toolInstance = event.update(state.toToolInstance())
                state.copy(
                    channel = toolInstance.channel,
                    tool = toolInstance.tool
                )
            }
            // Starts a refresh without passing requestNumber, so it begins at whatever value
            // Refreshing uses when none is given.
            on(ChannelEvent.Refresh::class) { state, _ ->
                ChannelState.Refreshing(
                    channel = state.channel,
                    tool = state.tool,
                    changeOptions = state.changeOptions
                )
            }
            // The configurator runs right away. Completed, Failed and Cancel in
            // ApplyingConfigurator all lead back to Idle.
            on(ChannelEvent.ConfigurationRequired::class) { state, event ->
                ChannelState.ApplyingConfigurator(
                    channel = state.channel,
                    tool = state.tool,
                    changeOptions = state.changeOptions,
                    configurator = event.configurator
                )
            }
            // The configurator is stored together with a terminator instead of running at once. It
            // only moves to ApplyingConfigurator when ConfigurationPending receives Completed.
            on(ChannelEvent.ConfigurationOnClosedToolRequired::class) { state, event ->
                ChannelState.ConfigurationPending(
                    channel = state.channel,
                    tool = state.tool,
                    changeOptions = state.changeOptions,
                    terminator = event.terminator,
                    configurator = event.configurator
                )
            }
            // Completed has no effect while idle; the state is returned unchanged.
            on(ChannelEvent.Completed::class) { state, _ ->
                state
            }
            // Passing true sends the request through CheckingForUpdates first. For example, with
            // update = Full(B) and options ready, the result is CheckingForUpdates(build = B).
            // When Refreshed arrives there, updateTo runs again with the new options and no check,
            // giving Downloading or PatchDownloading.
            on(ChannelEvent.Request.Update::class) { current, _ ->
                updateTo(current, current.changeOptions.update, true)
            }
            // Goes straight to downloading the skipped update, with no check first. If
            // skippedUpdate is null, updateTo returns this same Idle state.
            on(ChannelEvent.Request.UpdateToSkipped::class) { current, _ ->
                updateTo(current, current.changeOptions.skippedUpdate)
            }
            // Any explicitly named build is wrapped as a full update, so it always downloads the
            // whole build and never patches. The readiness check in updateTo still applies.
            on(ChannelEvent.Request.UpdateTo::class) { current, event ->
                updateTo(current, ToolUpdate.Full(event.toolBuild), false)
            }
            on(ChannelEvent.Request.Downgrade::class) { current, _ ->
                val downgrade = current.changeOptions.downgrade
                // Without a downgrade option the request does nothing and the same state is
                // returned.
                if (downgrade == null) {
                    current
                } else {
                    // The current build number is appended to the skipped list before going back.
                    // For example, skipped [A] while on build B becomes [A, B]. Copied in
                    // Installing removes a build id from this list again when that build is
                    // installed as an update.
                    val channel = current.channel.copy(
                        updateFilter = current.channel.updateFilter.copy(
                            skipped = (current.channel.updateFilter.skipped + current.tool.buildNumber).toMutableList()
                        )
                    )
                    // Looks for a backup whose buildNumber equals the target build's id. The first
                    // match is used; if none matches, backupDir is null.
                    val backupDir =
                        current.channel.backupOptions.entries.find { it.buildNumber == downgrade.build.build.id }?.directory
                    // A matching backup is verified instead of downloading. If that verification
                    // fails, BackupVerifying falls back to Downloading the same build.
                    if (backupDir != null) {
                        ChannelState.BackupVerifying(
                            channel = channel,
                            tool = current.tool,
                            changeOptions = current.changeOptions,
                            build = downgrade.build,
                            backupDirectory = backupDir
                        )
                    } else {
                        // Both branches carry the channel that already has the extended skipped
                        // list, not current.channel.
                        ChannelState.Downloading(
                            channel = channel,
                            tool = current.tool,
                            changeOptions = current.changeOptions,
                            build = downgrade.build
                        )
                    }
                }
            }
            // Uninstalling ends in Uninstalled on success, or back in Idle when UninstallFailed
            // arrives.
            on(ChannelEvent.Request.Uninstall::class) { state, _ ->
                ChannelState.Uninstalling(
                    channel = state.channel,
                    tool = state.tool,
                    changeOptions = state.changeOptions
                )
            }
            on(ChannelEvent.Request.ResetSettings::class) { state, _ ->
                ChannelState.ResettingSettings(
                    channel = state.channel,
                    tool = state.tool,
                    changeOptions = state.changeOptions
                )
            }
        }

        // The build stored in this state is not used when Refreshed arrives. An Idle is rebuilt
        // from the current channel and tool with the event's new changeOptions, and updateTo is
        // called again with checkForUpdates false. The result is a download state, or that Idle
        // when there is no update or the options are not ready.
        state(ChannelState.CheckingForUpdates::class) {
            on(ChannelEvent.Refreshed::class) { s, r ->
                updateTo(
                    idle = ChannelState.Idle(s.channel, s.tool, r.changeOptions),
                    updateMethod = r.changeOptions.update
                )
            }
            // CheckingForUpdates carries a target build, so a cancel goes through
            // cancelInstallation. An installed tool then ends in UpdateFailed with reason
            // Cancelled.
            on(ChannelEvent.Request.Cancel::class) { s, _ ->
                s.cancelInstallation()
            }
        }

        state(ChannelState.Refreshing::class) {
            // A second Refresh during a refresh does not start over; it only raises requestNumber,
            // for example from 2 to 3.
            on(ChannelEvent.Refresh::class) { s, _ ->
                s.copy(
                    requestNumber = s.requestNumber + 1
                )
            }
            // Everything in the new Idle comes from the event: the refreshed channel, the
            // refreshed tool and the new changeOptions. Nothing is kept from the Refreshing state.
            on(ChannelEvent.Refreshed::class) { _, r ->
                ChannelState.Idle(
                    channel = r.toolInstance.channel,
                    tool = r.toolInstance.tool,
                    changeOptions = r.changeOptions
                )
            }
            // A missing directory during a refresh is handled as an uninstall of the current
            // instance, keeping its options.
            on(ChannelEvent.DirectoryMissing::class) { s, _ ->
                ChannelState.Uninstalling(
                    channel = s.channel,
                    tool = s.tool,
                    changeOptions = s.changeOptions,
                )
            }
            // Unlike Idle, there is no equality check here. Every change restarts the refresh with
            // the new instance and increases requestNumber by one.
            on(ChannelEvent.ToolInstanceChanged::class) { state, event ->
                ChannelState.Refreshing(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = state.changeOptions,
                    requestNumber = state.requestNumber + 1
                )
            }
        }

        // In Initial, Recovery, Refresh and Detected only act when the tool is an InstalledTool;
        // for any other tool the state is returned unchanged. The is-check also smart-casts tool
        // for the new state.
        state(ChannelState.Initial::class) {
            on(ChannelEvent.Recovery::class) { state, _ ->
                if (state.tool !is InstalledTool) {
                    state
                } else {
                    ChannelState.Recovering(
                        channel = state.channel,
                        tool = state.tool,
                        changeOptions = state.changeOptions
                    )
                }
            }
            on(ChannelEvent.Refresh::class) { s, _ ->
                if (s.tool !is InstalledTool) {
                    s
                } else {
                    ChannelState.Refreshing(
                        channel = s.channel,
                        tool = s.tool,
                        changeOptions = s.changeOptions
                    )
                }
            }
            // A detected installed tool goes straight to post-install configuration. It does not
            // pass through Installing first.
            on(ChannelEvent.Detected::class) { s, _ ->
                if (s.tool !is InstalledTool) {
                    s
                } else {
                    ChannelState.ConfiguringAfterInstall(
                        channel = s.channel,
                        tool = s.tool,
                        changeOptions = s.changeOptions
                    )
                }
            }
            on(ChannelEvent.ToolInstanceChanged::class) { state, event ->
                if (event.toolInstance.channel == state.channel && event.toolInstance.tool == state.tool) {
                    state
                } else {
                    // changeOptions is not passed here, so whatever Initial's constructor supplies
                    // replaces the previous options.
                    ChannelState.Initial(
                        channel = event.toolInstance.channel,
                        tool = event.toolInstance.tool
                    )
                }
            }
        }

        // When recovery fails, the channel falls back to a plain refresh. ResumeInstallation
        // continues Installing at the event's stage, with the event's channel and build but the
        // current tool and options.
        state(ChannelState.Recovering::class) {
            on(ChannelEvent.Failed::class) { r, _ ->
                ChannelState.Refreshing(
                    channel = r.channel,
                    tool = r.tool,
                    changeOptions = r.changeOptions
                )
            }
            on(ChannelEvent.ResumeInstallation::class) { currentState, event ->
                ChannelState.Installing(
                    channel = event.channel,
                    tool = currentState.tool,
                    changeOptions = currentState.changeOptions,
                    build = event.build,
                    unpackedDirectory = event.unpackedDirectory,
                    stage = event.stage
                )
            }
        }

        // Preinstalled takes channel, tool and options from the event. Failed keeps the current
        // channel and tool, drops changeOptions, and uses the error as the reason.
        state(ChannelState.Preinstalling::class) {
            on(ChannelEvent.Preinstalled::class) { _, event ->
                ChannelState.Idle(
                    channel = event.channel,
                    tool = event.tool,
                    changeOptions = event.changeOptions
                )
            }
            on(ChannelEvent.Failed::class) { state, event ->
                ChannelState.InstallationUnsuccessful(
                    channel = state.channel,
                    tool = state.tool,
                    reason = event.error
                )
            }
        }
        state(ChannelState.Downloading::class) {
            // single() requires exactly one downloaded file. An empty list or more than one file
            // makes it throw instead of returning a state.
            on(ChannelEvent.Downloaded::class) { current, event ->
                ChannelState.Verifying(
                    channel = current.channel,
                    tool = current.tool,
                    changeOptions = current.changeOptions,
                    build = current.build,
                    file = event.files.single()
                )
            }
            // Unlike Verifying, the event supplies its own reason, which abortInstallation passes
            // on unchanged.
            on(ChannelEvent.InstallFailed::class) { c, event ->
                c.abortInstallation(event.reason)
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                c.cancelInstallation()
            }
            on(ChannelEvent.ToolInstanceChanged::class) { state, event ->
                if (event.toolInstance.channel.updateFilter != state.channel.updateFilter) {
                    ChannelState.Refreshing(
                        channel = event.toolInstance.channel,
                        tool = event.toolInstance.tool,
                        changeOptions = state.changeOptions
                    )
                } else {
                    ChannelState.Downloading(
                        channel = event.toolInstance.channel,
                        tool = event.toolInstance.tool,
                        changeOptions = state.changeOptions,
                        build = state.build
                    )
                }
            }
        }

        // Verification failure always uses the fixed reason VerificationFailed. On success the
        // same file goes on to Unpacking.
        state(ChannelState.Verifying::class) {
            on(ChannelEvent.VerificationFailed::class) { c, _ ->
                c.abortInstallation(FailedUpdate.Reason.Failed.VerificationFailed)
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                c.cancelInstallation()
            }
            on(ChannelEvent.VerificationSuccessful::class) { current, _ ->
                ChannelState.Unpacking(
                    channel = current.channel,
                    tool = current.tool,
                    changeOptions = current.changeOptions,
                    build = current.build,
                    file = current.file
                )
            }
            // There is no update-filter check here, unlike Downloading. The new instance is
            // adopted and verification continues.
            on(ChannelEvent.ToolInstanceChanged::class) { state, event ->
                ChannelState.Verifying(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = state.changeOptions,
                    build = state.build,
                    file = state.file
                )
            }
        }

        // Unpacking handles failure and cancel the same way as Downloading.
        state(ChannelState.Unpacking::class) {
            on(ChannelEvent.InstallFailed::class) { c, event ->
                c.abortInstallation(event.reason)
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                c.cancelInstallation()
            }
            on(ChannelEvent.Unpacked::class) { c, event ->
                if (c.tool.toolId == WellKnownApplications.toolbox) {
                    Logger.info("Toolbox App ${c.build.version.name} is downloaded. Awaiting user action or background state to install.")
                    ChannelState.SelfUpdatePending(
                        channel = c.channel,
                        tool = c.tool,
                        changeOptions = c.changeOptions,
                        build = c.build,
                        unpackedDirectory = event.directory,
                        proceedOnceInBackground = true
                    )
                } else {
                    // Every other tool is installed from the directory it was just unpacked to.
                    ChannelState.Installing(
                        channel = c.channel,
                        tool = c.tool,
                        changeOptions = c.changeOptions,
                        build = c.build,
                        unpackedDirectory = event.directory
                    )
                }
            }
            on(ChannelEvent.ToolInstanceChanged::class) { state, event ->
                ChannelState.Unpacking(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = state.changeOptions,
                    build = state.build,
                    file = state.file
                )
            }
        }

        // The backup path skips downloading and unpacking. On success the backup directory itself
        // becomes the source for Installing; on failure the channel downloads the same build
        // instead.
        state(ChannelState.BackupVerifying::class) {
            on(ChannelEvent.VerificationFailed::class) { c, _ ->
                ChannelState.Downloading(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build
                )
            }
            on(ChannelEvent.VerificationSuccessful::class) { c, _ ->
                ChannelState.Installing(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    unpackedDirectory = c.backupDirectory
                )
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                c.cancelInstallation()
            }
            on(ChannelEvent.ToolInstanceChanged::class) { state, event ->
                ChannelState.BackupVerifying(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = state.changeOptions,
                    build = state.build,
                    backupDirectory = state.backupDirectory
                )
            }
        }

        state(ChannelState.Installing::class) {
            // The when has no else branch, so InstalledTool and InstallingTool are the only tool
            // types it has to handle. An already installed tool keeps the unpacked directory in
            // UpdatePending, so a later Request.Update can retry Installing. The reason is
            // localized with the fallback Gettext and wrapped as UninstallResult.Blocked.
            on(ChannelEvent.InstallFailed::class) { c, event ->
                when (val tool = c.tool) {
                    is InstalledTool -> ChannelState.UpdatePending(
                        channel = c.channel,
                        tool = tool,
                        changeOptions = c.changeOptions,
                        build = c.build,
                        directory = c.unpackedDirectory,
                        reason = UninstallResult.Blocked(event.reason.explanation.localize(Gettext.fallback))
                    )
                    is InstallingTool -> {
                        ChannelState.InstallationUnsuccessful(
                            channel = c.channel,
                            tool = tool,
                            reason = event.reason.explanation
                        )
                    }
                }
            }
            // The same split as InstallFailed. Here the uninstall reason is stored directly for
            // installed tools, and turned into text with the tool's name for a first install.
            on(ChannelEvent.UninstallFailed::class) { c, event ->
                when (val tool = c.tool) {
                    is InstalledTool -> ChannelState.UpdatePending(
                        channel = c.channel,
                        tool = tool,
                        changeOptions = c.changeOptions,
                        build = c.build,
                        directory = c.unpackedDirectory,
                        reason = event.reason
                    )
                    is InstallingTool -> ChannelState.InstallationUnsuccessful(
                        channel = c.channel,
                        tool = tool,
                        reason = event.reason.toLocalizableString(tool.toolName)
                    )
                }
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                c.cancelInstallation()
            }
            on(ChannelEvent.Copied::class) { c, event ->
                // the installed build is either the previous history entry, which is then dropped, or is pushed on top
                val newHistoryBuilds =
                    if (event.channel.history.toolBuilds.drop(1).firstOrNull() == c.build) {
                        event.channel.history.toolBuilds.drop(1)
                    } else {
                        listOf(c.build) + c.channel.history.toolBuilds.take(9)
                    }
                // Removes the backup entry whose directory was just installed from. A build
                // restored from its backup therefore no longer appears among the backup entries.
                val backupOptions = event.channel.backupOptions.copy(entries = event.channel.backupOptions.entries
                    .filterNot { it.directory == c.unpackedDirectory }
                    .toSet())
                // A first install moves to ConfiguringAfterInstall. An update also removes the
                // installed build id from the skipped list of the pre-copy channel's update
                // filter, and records the instance from before the copy as previousToolInstance.
                when (c.tool) {
                    is InstallingTool -> {
                        ChannelState.ConfiguringAfterInstall(
                            channel = event.channel.copy(
                                backupOptions = backupOptions,
                                history = event.channel.history.copy(toolBuilds = newHistoryBuilds)
                            ),
                            tool = event.tool,
                            changeOptions = c.changeOptions
                        )
                    }
                    is InstalledTool -> {
                        ChannelState.ConfiguringAfterUpdate(
                            channel = event.channel.copy(
                                updateFilter = c.channel.updateFilter.copy(
                                    skipped = (c.channel.updateFilter.skipped - c.build.build.id).toMutableList()
                                ),
                                backupOptions = backupOptions,
                                history = event.channel.history.copy(toolBuilds = newHistoryBuilds)
                            ),
                            tool = event.tool,
                            changeOptions = c.changeOptions,
                            previousToolInstance = ToolInstance(
                                channel = c.channel,
                                tool = c.tool
                            )
                        )
                    }
                }
            }
            // A changed instance only swaps channel and tool. The build, directory and options
            // stay, so installation goes on.
            on(ChannelEvent.ToolInstanceChanged::class) { state, event ->
                state.copy(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool
                )
            }
        }

        // Both branches cast the tool to InstalledTool, which throws if the tool is of another
        // type.
        state(ChannelState.SelfUpdate::class) {
            on(ChannelEvent.Failed::class) { c, _ ->
                if (c.channel.autoUpdate) {
                    ChannelState.Idle(
                        channel = c.channel.copy(autoUpdate = false), // turn off auto update for toolbox app when update fails
                        tool = c.tool as InstalledTool,
                        changeOptions = c.changeOptions
                    )
                } else {
                    ChannelState.SelfUpdatePending(
                        channel = c.channel,
                        tool = c.tool as InstalledTool,
                        changeOptions = c.changeOptions,
                        build = c.build,
                        unpackedDirectory = c.unpackedDirectory,
                        proceedOnceInBackground = false
                    )
                }
            }
        }

        state(ChannelState.SelfUpdatePending::class) {
            // Waiting for the user keeps the same state object.
            on(ChannelEvent.WaitForUserAction::class) { c, _ -> c }
            // Only a user request moves a pending self-update on. It reuses the build and
            // directory that were already unpacked.
            on(ChannelEvent.Request.Update::class) { c, _ ->
                Logger.info("User initiated installation of Toolbox App ${c.build.version.name}, starting applying the update...")
                ChannelState.SelfUpdate(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    unpackedDirectory = c.unpackedDirectory
                )
            }
        }

        // Failure, cancel and success all leave configuration through a refresh. Only Installed
        // takes channel and tool from the event; the other two keep the current ones.
        state(ChannelState.ConfiguringAfterInstall::class) {
            on(ChannelEvent.Failed::class) { c, _ ->
                ChannelState.Refreshing(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                ChannelState.Refreshing(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.Installed::class) { c, result ->
                ChannelState.Refreshing(
                    channel = result.toolInstance.channel,
                    tool = result.toolInstance.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.ToolInstanceChanged::class) { c, event ->
                ChannelState.ConfiguringAfterInstall(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = c.changeOptions
                )
            }
        }
        // Leaves configuration the same way as after an install. previousToolInstance is only kept
        // while still configuring.
        state(ChannelState.ConfiguringAfterUpdate::class) {
            on(ChannelEvent.Failed::class) { c, _ ->
                ChannelState.Refreshing(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                ChannelState.Refreshing(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.Installed::class) { c, result ->
                ChannelState.Refreshing(
                    channel = result.toolInstance.channel,
                    tool = result.toolInstance.tool,
                    changeOptions = c.changeOptions
                )
            }
            // previousToolInstance is carried over from the state being replaced.
            on(ChannelEvent.ToolInstanceChanged::class) { c, event ->
                ChannelState.ConfiguringAfterUpdate(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = c.changeOptions,
                    previousToolInstance = c.previousToolInstance
                )
            }
        }

        state(ChannelState.UpdatePending::class) {
            // Retries the installation from the directory kept in this state.
            on(ChannelEvent.Request.Update::class) { c, _ ->
                ChannelState.Installing(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    unpackedDirectory = c.directory
                )
            }
            // The pending build, directory and reason are carried into the refresh. Completed
            // there brings them back into UpdatePending.
            on(ChannelEvent.ToolInstanceChanged::class) { c, e ->
                ChannelState.RefreshingPendingUpdate(
                    channel = e.toolInstance.channel,
                    tool = e.toolInstance.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    directory = c.directory,
                    reason = c.reason
                )
            }
            // A repeated uninstall failure only replaces the stored reason. Everything else stays
            // pending.
            on(ChannelEvent.UninstallFailed::class) { c, event ->
                ChannelState.UpdatePending(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    directory = c.directory,
                    reason = event.reason
                )
            }
            // A failure abandons the pending update; only channel, tool and options are kept in
            // the refresh.
            on(ChannelEvent.Failed::class) { c, _ ->
                ChannelState.Refreshing(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.Refresh::class) { c, _ ->
                ChannelState.RefreshingPendingUpdate(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    directory = c.directory,
                    reason = c.reason
                )
            }
            // Cancelling keeps only the directory of the pending update.
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                ChannelState.CancellingPendingUpdate(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    directory = c.directory
                )
            }
        }

        state(ChannelState.RefreshingPendingUpdate::class) {
            on(ChannelEvent.ToolInstanceChanged::class) { c, e ->
                ChannelState.RefreshingPendingUpdate(
                    channel = e.toolInstance.channel,
                    tool = e.toolInstance.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    directory = c.directory,
                    reason = c.reason
                )
            }
            // A completed refresh restores the pending update with the event's channel and tool.
            on(ChannelEvent.Completed::class) { c, e ->
                ChannelState.UpdatePending(
                    channel = e.channel,
                    tool = e.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    directory = c.directory,
                    reason = c.reason
                )
            }
            // A Refreshed result instead moves to cancelling the pending directory, using the
            // event's instance and options.
            on(ChannelEvent.Refreshed::class) { c, e ->
                ChannelState.CancellingPendingUpdate(
                    channel = e.toolInstance.channel,
                    tool = e.toolInstance.tool,
                    changeOptions = e.changeOptions,
                    directory = c.directory
                )
            }
        }

        state(ChannelState.CancellingPendingUpdate::class) {
            // Once cancelling is done, a normal refresh follows with the event's instance. A
            // further Cancel while cancelling keeps the same state.
            on(ChannelEvent.Completed::class) { c, e ->
                ChannelState.Refreshing(
                    channel = e.channel,
                    tool = e.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ -> c }
        }

        state(ChannelState.PatchDownloading::class) {
            // zip pairs each patch with the downloaded file at the same position and stops at the
            // shorter list. For example, 3 patches and 2 files give 2 pairs.
            on(ChannelEvent.Downloaded::class) { c, event ->
                ChannelState.PatchVerifying(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    patches = c.patches.patches.zip(event.files)
                )
            }
            // When patch download fails, there is no abort. The channel falls back to a full
            // download of the same build.
            on(ChannelEvent.Failed::class) { c, _ ->
                ChannelState.Downloading(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build
                )
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                c.cancelInstallation()
            }
            on(ChannelEvent.ToolInstanceChanged::class) { c, event ->
                if (event.toolInstance.channel.updateFilter != c.channel.updateFilter) {
                    ChannelState.Refreshing(
                        channel = event.toolInstance.channel,
                        tool = event.toolInstance.tool,
                        changeOptions = c.changeOptions
                    )
                } else {
                    ChannelState.PatchDownloading(
                        channel = event.toolInstance.channel,
                        tool = event.toolInstance.tool,
                        changeOptions = c.changeOptions,
                        build = c.build,
                        patches = c.patches
                    )
                }
            }
        }

        state(ChannelState.PatchVerifying::class) {
            // A patch that fails verification also falls back to a full download, not to an abort.
            on(ChannelEvent.VerificationFailed::class) { c, _ ->
                ChannelState.Downloading(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build
                )
            }
            on(ChannelEvent.VerificationSuccessful::class) { c, _ ->
                ChannelState.Patching(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    patches = c.patches
                )
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                c.cancelInstallation()
            }
            on(ChannelEvent.ToolInstanceChanged::class) { c, event ->
                ChannelState.PatchVerifying(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    patches = c.patches
                )
            }
        }

        state(ChannelState.Patching::class) {
            // A patching failure falls back to a full download as well. On success, the directory
            // the patches were applied to is installed.
            on(ChannelEvent.PatchingFailed::class) { c, _ ->
                ChannelState.Downloading(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build
                )
            }
            on(ChannelEvent.PatchingSuccessful::class) { c, event ->
                ChannelState.Installing(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    unpackedDirectory = event.directory
                )
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                c.cancelInstallation()
            }
            on(ChannelEvent.ToolInstanceChanged::class) { c, event ->
                ChannelState.Patching(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = c.changeOptions,
                    build = c.build,
                    patches = c.patches
                )
            }
        }

        state(ChannelState.ApplyingConfigurator::class) {
            // Completed adopts the event's channel and tool. Failed and Cancel go back to Idle
            // with the current instance.
            on(ChannelEvent.Completed::class) { c, r ->
                ChannelState.Idle(
                    channel = r.channel,
                    tool = r.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.Failed::class) { c, _ ->
                ChannelState.Idle(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                ChannelState.Idle(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.ToolInstanceChanged::class) { c, event ->
                ChannelState.ApplyingConfigurator(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = c.changeOptions,
                    configurator = c.configurator
                )
            }
        }

        state(ChannelState.ConfigurationPending::class) {
            on(ChannelEvent.ConfigurationOnClosedToolRequired::class) { c, event ->
                if (c.terminator.isTerminationPurposeEqual(event.terminator)) {
                    c
                } else {
                    ChannelState.ConfigurationPending(
                        channel = c.channel,
                        tool = c.tool,
                        changeOptions = c.changeOptions,
                        terminator = event.terminator,
                        configurator = event.configurator
                    )
                }
            }
            on(ChannelEvent.ToolInstanceChanged::class) { c, event ->
                ChannelState.ConfigurationPending(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = c.changeOptions,
                    terminator = c.terminator,
                    configurator = c.configurator
                )
            }
            // Completion here starts the stored configurator. Failed and Cancel return to Idle
            // without running it.
            on(ChannelEvent.Completed::class) { c, _ ->
                ChannelState.ApplyingConfigurator(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions,
                    configurator = c.configurator
                )
            }
            on(ChannelEvent.Failed::class) { c, _ ->
                ChannelState.Idle(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.Request.Cancel::class) { c, _ ->
                ChannelState.Idle(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
        }

        state(ChannelState.ResettingSettings::class) {
            // Completed is the only event handled here. The result keeps the current options and
            // the event's instance.
            on(ChannelEvent.Completed::class) { current, event ->
                ChannelState.Idle(
                    channel = event.channel,
                    tool = event.tool,
                    changeOptions = current.changeOptions
                )
            }
        }

        state(ChannelState.Uninstalling::class) {
            // Uninstalled drops changeOptions. A failed uninstall returns to Idle, and instance
            // changes during uninstall are ignored.
            on(ChannelEvent.Uninstalled::class) { c, _ ->
                ChannelState.Uninstalled(
                    channel = c.channel,
                    tool = c.tool
                )
            }
            on(ChannelEvent.UninstallFailed::class) { c, _ ->
                ChannelState.Idle(
                    channel = c.channel,
                    tool = c.tool,
                    changeOptions = c.changeOptions
                )
            }
            on(ChannelEvent.ToolInstanceChanged::class) { c, _ -> c }
        }

        state(ChannelState.UpdateFailed::class) {
            // The postponed failure is written into the update filter before refreshing, so the
            // refreshed channel carries failedUpdate.
            on(ChannelEvent.UpdatePostponed::class) { state, event ->
                ChannelState.Refreshing(
                    channel = state.channel.copy(
                        updateFilter = state.channel.updateFilter.copy(
                            failedUpdate = event.failedUpdate
                        )
                    ),
                    tool = state.tool,
                    changeOptions = state.changeOptions
                )
            }
        }
    }.build()

/**
 * Chooses the next state for an update from Idle. A non-null method is refused when the options
 * are not ready. A null method returns idle. With checkForUpdates set, the result is a
 * CheckingForUpdates state; otherwise the method's kind picks full download or patch download.
 */
private fun updateTo(idle: ChannelState.Idle, updateMethod: ToolUpdate?, checkForUpdates: Boolean = false): ChannelState {
    // The readiness gate only applies when there is an update to apply. A null updateMethod passes
    // it and then returns idle further down.
    if (updateMethod != null && !idle.changeOptions.isReadyToApply) {
        Logger.warn(
            "Request to update '${idle.channel.installationDirectory}' to " +
                    "build=${updateMethod.build.build.id} is ignored, " +
                    "because tool status is ${idle.changeOptions.status}"
        )
        return idle
    }

    // These lines only log. An empty history does not block the update. For the Toolbox App the
    // warning is not logged, but the info message still is when history exists.
    if (idle.channel.history.toolBuilds.isEmpty()) {
        if (idle.tool.toolId != WellKnownApplications.toolbox)
            Logger.warn(
                "Channel history is empty for ${displayNameWithVersion(idle.channel, idle.tool)}, downgrade will not be possible"
            )
    } else {
        Logger.info(
            "Channel history is not empty for ${displayNameWithVersion(idle.channel, idle.tool)}, downgrade will be possible"
        )
    }

    // Order matters. A null method wins first, then checkForUpdates sends any kind of update to
    // CheckingForUpdates, and only after that does the kind choose Downloading or
    // PatchDownloading.
    return when {
        updateMethod == null -> idle
        checkForUpdates -> ChannelState.CheckingForUpdates(
            channel = idle.channel,
            tool = idle.tool,
            changeOptions = idle.changeOptions,
            build = updateMethod.build
        )
        else -> when (updateMethod) {
            is ToolUpdate.Full -> ChannelState.Downloading(
                channel = idle.channel,
                tool = idle.tool,
                changeOptions = idle.changeOptions,
                build = updateMethod.build
            )
            is ToolUpdate.Patches -> ChannelState.PatchDownloading(
                channel = idle.channel,
                tool = idle.tool,
                changeOptions = idle.changeOptions,
                build = updateMethod.build,
                patches = updateMethod.patches
            )
        }
    }
}

/**
 * Turns a failure into a final state that depends on the tool type. An installed tool ends in
 * UpdateFailed, keeping the options, build and full reason. A first install ends in
 * InstallationUnsuccessful with text only.
 */
private fun ChannelState.HasTargetBuild.abortInstallation(reason: FailedUpdate.Reason): ChannelState {
    // Copying the property into a local value lets the when branches smart-cast it to
    // InstalledTool or InstallingTool.
    val tool = tool
    return when (tool) {
        is InstalledTool -> ChannelState.UpdateFailed(
            channel = channel,
            tool = tool,
            changeOptions = changeOptions,
            build = build,
            reason = reason,
        )
        is InstallingTool -> {
            // Only a Failed reason has an explanation. Any other reason, such as Cancelled,
            // becomes the translated text "Canceled".
            ChannelState.InstallationUnsuccessful(
                channel = channel,
                tool = tool,
                reason = (reason as? FailedUpdate.Reason.Failed)?.explanation ?: trl("Canceled")
            )
        }
    }
}

/**
 * A cancel is handled as an abort with reason Cancelled, so it follows the same
 * installed-or-installing split.
 */
private fun ChannelState.HasTargetBuild.cancelInstallation() = abortInstallation(FailedUpdate.Reason.Cancelled)
