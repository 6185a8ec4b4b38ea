/*
 * Maps each standard remote environment state to one of four StateColor pairs built from Crystal
 * palette colors and converted to the API's ThemeColor. The when has no else branch, so the
 * compiler requires every state to be listed, and a new state must be given a color here. The four
 * pairs are object properties, so they are built once and shared by all calls.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.api.core.ui.color.StateColor
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState

import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

object EnvironmentStateColorPaletteImpl : EnvironmentStateColorPalette {
  override fun getColor(state: StandardRemoteEnvironmentState): StateColor {
    return when (state) {
      StandardRemoteEnvironmentState.Active -> {
        active
      }
      // Failing, unreachable and deleted states all share the red pair.
      StandardRemoteEnvironmentState.Unhealthy,
      StandardRemoteEnvironmentState.Error,
      StandardRemoteEnvironmentState.Unreachable,
      StandardRemoteEnvironmentState.Deleted,
      StandardRemoteEnvironmentState.Failed,
      StandardRemoteEnvironmentState.FailedToStart -> {
        error
      }
      StandardRemoteEnvironmentState.Hibernated -> {
        hibernated
      }
      // Transitional and inactive states, including deletion in progress, share the neutral pair
      // named restarting.
      StandardRemoteEnvironmentState.Hibernating,
      StandardRemoteEnvironmentState.Activating,
      StandardRemoteEnvironmentState.Initializing,
      StandardRemoteEnvironmentState.Inactive,
      StandardRemoteEnvironmentState.PreparingTool,
      StandardRemoteEnvironmentState.Restarting,
      StandardRemoteEnvironmentState.Created,
      StandardRemoteEnvironmentState.Deleting -> {
        restarting
      }
    }
  }

  /**
   * Each status pair joins a base status color with its 20 variant from the same Crystal status
   * family.
   */
  private val active = StateColor(
    CrystalPalette.Statuses.green.toGatewayThemeColor(),
    CrystalPalette.Statuses.green20.toGatewayThemeColor()
  )

  private val error = StateColor(
    CrystalPalette.Statuses.red.toGatewayThemeColor(),
    CrystalPalette.Statuses.red20.toGatewayThemeColor()
  )

  private val hibernated = StateColor(
    CrystalPalette.Statuses.purple.toGatewayThemeColor(),
    CrystalPalette.Statuses.purple20.toGatewayThemeColor()
  )

  /**
   * The second color has no ready palette pair, so it is built from black6 for the light theme and
   * white7 for the dark theme.
   */
  private val restarting = StateColor(
    CrystalPalette.General.secondaryText.toGatewayThemeColor(),
    ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7).toGatewayThemeColor()
  )
}
