package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.*
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription.Companion
import com.jetbrains.toolbox.tools.model.ToolUpdate

import kotlinx.datetime.Clock

/**
 * Each optional update maps to a build independently and null stays null. previousFailedUpdate
 * comes from update, so it is null whenever update is null.
 */
fun ChangeOptions.toChangeOptionsDescription(): Companion.ChangeOptionsDescription =
	Companion.ChangeOptionsDescription(update?.toAvailableToolBuild(), skippedUpdate?.toAvailableToolBuild(), downgrade?.toAvailableToolBuild(), status, update?.previousFailedUpdate)

fun ToolUpdate.toAvailableToolBuild(): AvailableToolBuild = AvailableToolBuild.of(build)

/**
 * Expiry is checked once against clock.now() during conversion, and a deadline equal to now
 * already counts as expired. No notification gives a null one.
 */
fun EnterpriseToolExtension.toEnterprise(clock: Clock): Companion.Enterprise =
	Companion.Enterprise(
		notification = notification?.let { notification ->
			Companion.Enterprise.Notification(
				isDeadlineExpired = notification.deadline <= clock.now(),
				deadline = notification.deadline,
				description = notification.description
			)
		})

/**
 * Branch order matters, because Terminal is checked first and catches every terminal subtype. Only
 * InstallationUnsuccessful gives a reason, and only ConfigurationPending enables settings.
 */
fun ChannelState.toDescriptionState(): Companion.State {
	val state = this
	return when (state) {
		is Terminal -> Companion.State.Terminal(
			message = localizableName(),
			isEnabled = false,
			isSettingsEnabled = false,
			reason = (state as? InstallationUnsuccessful)?.reason
		)

		is Uninstalling -> Companion.State.Uninstalling(
			message = localizableName(),
			isEnabled = true,
			isSettingsEnabled = false,
		)

		is UpdatePending, is RefreshingPendingUpdate -> {
			Companion.State.UpdatePending(
				message = localizableName(),
				isEnabled = true,
				isSettingsEnabled = false,
				reason = when (state) {
					is UpdatePending -> toLocalizableString(state.reason, state.tool.toolName)
					is RefreshingPendingUpdate -> toLocalizableString(state.reason, state.tool.toolName)
					else -> {
						// The enclosing branch admits only UpdatePending and
						// RefreshingPendingUpdate, so this arm never runs.
						error("Unreachable")
					}
				}
			)
		}

		is Refreshing -> Companion.State.Refreshing(
			message = localizableName(),
			isEnabled = true,
			isSettingsEnabled = false,
		)

		is Idle, is SelfUpdatePending -> {
			Companion.State.Idle(
				message = localizableName(),
				isEnabled = true,
				isSettingsEnabled = false,
			)
		}

		is ConfigurationPending -> Companion.State.ConfigurationPending(
			message = localizableName(),
			isEnabled = true,
			isSettingsEnabled = true,
		)

		else -> {
			// Every state not matched above lands here. Cancel is offered only for Cancelable
			// states, progress is null unless the state is Measurable, and the row is enabled only
			// for an installed tool that is neither installing nor recovering.
			Companion.State.Updating(
				message = localizableName(),
				isInstalled = state.tool is InstalledTool,
				isCancelEnabled = state is Cancelable,
				isEnabled = (state.tool is InstalledTool) && state !is Installing && state !is Recovering,
				configuratorName = (state as? ApplyingConfigurator)?.configurator?.displayName,
				progress = (state as? Measurable)?.progress
			)
		}
	}
}

/**
 * This is an expression `when` with no else branch, so a new ChannelState subtype fails to compile
 * until it gets a label here.
 */
fun ChannelState.localizableName(): LocalizableString {
	val state = this
	return when (state) {
		is Initial -> trl("")
		is Downloading -> trl("Downloading…")
		is PatchDownloading -> trl("Downloading…")
		is CheckingForUpdates -> trl("Downloading…")
		is Idle -> trl("")
		is Refreshing -> trl("")
		is InstallationUnsuccessful -> trl("")
		is Installing -> trl("Installing…")
		is SelfUpdate -> trl("Restarting…")
		is Configuring -> trl("Configuring…")
		is PatchVerifying -> trl("Verifying…")
		is Patching -> trl("Applying patches…")
		is Uninstalled -> trl("")
		is Uninstalling -> trl("Uninstalling…")
		is Unpacking -> trl("Unpacking…")
		is UpdatePending -> trl("Update ready")
		is SelfUpdatePending -> trl("Update ready")
		is CancellingPendingUpdate -> trl("Cancelling…")
		is RefreshingPendingUpdate -> trl("")
		is Verifying -> trl("Verifying…")
		is BackupVerifying -> trl("Verifying…")
		is ApplyingConfigurator -> trl("")
		is ResettingSettings -> trl("Resetting…")
		is ConfigurationPending -> trl("Restart to apply new settings…")
		is UpdateFailed -> trl("Update failed…")
		is Preinstalling -> trl("")
		is Recovering -> trl("Recovering…")
	}
}
