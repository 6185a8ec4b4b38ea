package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.toThemeColor
import org.jetbrains.crystal.theme.ThemeColor

/**
 * From [ConnectionStatus]s desired UI elements can be obtained.
 */
open class ConnectionStatus(val color: ThemeColor, val background: ThemeColor, val text: LocalizableString, val icon: EnvironmentStateIcons, val isActive: Boolean) {
    //  connected connection status correspond to a remote dev environment's Active state and
    //  a fully working drop-down button for the environment
    data object Connected : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor.toThemeColor(), trl("Connected"), EnvironmentStateIcons.Active, true)

    //  active connection status corresponds to a remote dev environment's Active state. In this case the dropdown is not enabled.
    data object Active : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor.toThemeColor(), trl("Active"), EnvironmentStateIcons.Active, false)
    /**
     * From here on every status passes false for isActive. Only Connected passes true, so Active
     * shares its colours and icon yet still reports isActive as false.
     */
    data object Activating : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).backgroundColor.toThemeColor(), trl("Activating"), EnvironmentStateIcons.Connecting, false)
    data object Hibernated : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).backgroundColor.toThemeColor(), trl("Hibernated"), EnvironmentStateIcons.Hibernated, false)
    /**
     * Borrows the Inactive palette, unlike most statuses, which use the state they are named
     * after. It shows the Offline icon, whereas Inactive itself shows the Connecting icon, so the
     * two look alike apart from icon and text.
     */
    data object Disconnected : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(), trl("Disconnected"), EnvironmentStateIcons.Offline, false)
    /**
     * Like Activating and Restarting, this transitional state is drawn with the Connecting icon
     * rather than an icon of its own.
     */
    data object Hibernating : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).backgroundColor.toThemeColor(), trl("Hibernating"), EnvironmentStateIcons.Connecting, false)
    data object Restarting : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).backgroundColor.toThemeColor(), trl("Restarting"), EnvironmentStateIcons.Connecting, false)
    data object FailedToStart : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).backgroundColor.toThemeColor(), trl("Failed to start"), EnvironmentStateIcons.Error, false)
    /**
     * Maps to the Error palette rather than one of its own, sharing colours with NoAgent and
     * Error.
     */
    data object Unreachable : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(), trl("Unreachable"), EnvironmentStateIcons.Error, false)
    /**
     * Takes the Error palette like Unreachable and Error but keeps the Active icon, so it differs
     * from those two only by its icon and text. Changing the Error palette recolours all three at
     * once.
     */
    data object NoAgent : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(), trl("No agent"), EnvironmentStateIcons.Active, false)
    data object Unhealthy : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).backgroundColor.toThemeColor(), trl("Unhealthy"), EnvironmentStateIcons.Error, false)
    data object Error : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(), trl("Error"), EnvironmentStateIcons.Error, false)
    data object Failed : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).backgroundColor.toThemeColor(), trl("Failed"), EnvironmentStateIcons.Error, false)
    data object Initializing : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor.toThemeColor(), trl("Initializing"), EnvironmentStateIcons.Connecting, false)
    /**
     * Each status calls getColor twice, once for the foreground and once for the background. Both
     * values are read from the same state's entry.
     */
    data object Inactive : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(), trl("Inactive"), EnvironmentStateIcons.Connecting, false)
    /**
     * Reuses the Initializing palette and icon, so it can be told apart from Initializing only by
     * its text.
     */
    data object Connecting : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor.toThemeColor(), trl("Connecting"), EnvironmentStateIcons.Connecting, false)
	/**
	 * Has no state of its own and takes the Inactive palette with the Connecting icon. It renders
	 * like Inactive apart from its label.
	 */
	data object PreparingTool : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(), trl("Preparing tool"), EnvironmentStateIcons.Connecting, false)
	data object Created : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).backgroundColor.toThemeColor(), trl("Created"), EnvironmentStateIcons.Connecting, false)
	/**
	 * Uses its own palette but the Error icon, while Deleting shows the Connecting icon like the
	 * other transitional states.
	 */
	data object Deleted : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).backgroundColor.toThemeColor(), trl("Deleted"), EnvironmentStateIcons.Error, false)
	data object Deleting : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).backgroundColor.toThemeColor(), trl("Deleting"), EnvironmentStateIcons.Connecting, false)
}
