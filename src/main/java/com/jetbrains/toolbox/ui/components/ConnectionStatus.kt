/*
 * Maps each connection state to a fixed bundle of foreground color, background color, localizable
 * label, icon kind and an isActive flag, and renders that bundle as a small rounded pill. The
 * ConnectionStatus composable animates the colors and padding toward the given status, then lays
 * out the icon and the text side by side. ConnectionStatusIcon picks an image or a spinner from
 * the icon kind. ConnectionStatusText keeps its own remembered label, which is replaced from a
 * LaunchedEffect. The isActive flag drives three things at once: narrower padding, the visibility
 * flag passed to FadeInOut, and a delay before the new label is stored.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toThemeColor
import kotlinx.coroutines.delay
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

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
     * Each object below follows the same pattern: both colors are read from the palette entry of
     * one StandardRemoteEnvironmentState. Of all the objects, only Connected passes isActive =
     * true. Several statuses share a palette entry but keep their own label and icon.
     */
    data object Activating : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).backgroundColor.toThemeColor(), trl("Activating"), EnvironmentStateIcons.Connecting, false)
    data object Hibernated : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).backgroundColor.toThemeColor(), trl("Hibernated"), EnvironmentStateIcons.Hibernated, false)
    data object Disconnected : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(), trl("Disconnected"), EnvironmentStateIcons.Offline, false)
    data object Hibernating : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).backgroundColor.toThemeColor(), trl("Hibernating"), EnvironmentStateIcons.Connecting, false)
    data object Restarting : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).backgroundColor.toThemeColor(), trl("Restarting"), EnvironmentStateIcons.Connecting, false)
    data object FailedToStart : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).backgroundColor.toThemeColor(), trl("Failed to start"), EnvironmentStateIcons.Error, false)
    /**
     * Unreachable borrows the Error palette entry, so it looks the same as Error and NoAgent apart
     * from its label.
     */
    data object Unreachable : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(), trl("Unreachable"), EnvironmentStateIcons.Error, false)
    /**
     * NoAgent pairs the Error colors with the Active icon, so the connectionActive image is drawn
     * in error colors.
     */
    data object NoAgent : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(), trl("No agent"), EnvironmentStateIcons.Active, false)
    data object Unhealthy : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).backgroundColor.toThemeColor(), trl("Unhealthy"), EnvironmentStateIcons.Error, false)
    data object Error : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(), trl("Error"), EnvironmentStateIcons.Error, false)
    data object Failed : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).backgroundColor.toThemeColor(), trl("Failed"), EnvironmentStateIcons.Error, false)
    data object Initializing : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor.toThemeColor(), trl("Initializing"), EnvironmentStateIcons.Connecting, false)
    data object Inactive : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(), trl("Inactive"), EnvironmentStateIcons.Connecting, false)
    /**
     * Connecting has no palette state of its own and reuses the Initializing colors.
     */
    data object Connecting : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor.toThemeColor(), trl("Connecting"), EnvironmentStateIcons.Connecting, false)
	/**
	 * PreparingTool uses the Inactive colors, the same as Disconnected, but shows the spinner
	 * instead of the offline icon.
	 */
	data object PreparingTool : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(), trl("Preparing tool"), EnvironmentStateIcons.Connecting, false)
	data object Created : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).backgroundColor.toThemeColor(), trl("Created"), EnvironmentStateIcons.Connecting, false)
	data object Deleted : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).backgroundColor.toThemeColor(), trl("Deleted"), EnvironmentStateIcons.Error, false)
	data object Deleting : ConnectionStatus(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).foregroundColor.toThemeColor(), EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).backgroundColor.toThemeColor(), trl("Deleting"), EnvironmentStateIcons.Connecting, false)
}


/**
 * Shares its name with the class. A call with a ConnectionStatus argument and an optional Modifier
 * resolves to this function, while the class constructor needs all five values.
 */
@Composable
fun ConnectionStatus(status: ConnectionStatus, modifier: Modifier = Modifier) {
  // animateColorAsState starts at the first status's color and tweens whenever the target changes,
  // so a switch from Connecting to Connected fades instead of jumping. Reading .current here also
  // makes a theme change animate.
  val finalContentColor by animateColorAsState(status.color.current, defaultTween())
  val finalBackgroundColor by animateColorAsState(status.background.current, defaultTween())
  // Only Connected gets 0.5.unit. Every other status uses 0.75.unit, so the pill narrows slightly
  // on connect, in step with the label being hidden.
  val finalHorizontalPadding by animateDpAsState(if (status.isActive) 0.5.unit else 0.75.unit, defaultTween())
  // The text style provided here also sets the icon size, because ConnectionStatusIcon derives its
  // dimensions from LocalTextStyle's font size.
  WithContentColor(finalContentColor, LocalTextStyle provides MaterialTheme.typography.body3) {
    // The background is applied before the padding, so the colored pill includes the padding. An
    // 11.dp corner radius on an 18.dp height exceeds half the height, so the ends render fully
    // rounded.
    HorizontalZebra(
            3.dp,
            modifier.background(finalBackgroundColor, RoundedCornerShape(11.dp)).padding(horizontal = finalHorizontalPadding).height(18.dp),
            Alignment.CenterVertically
    ) {
      // The icon is emitted before the text, so it sits at the start of the row.
      ConnectionStatusIcon(status)
      ConnectionStatusText(status)
    }
  }
}

@Composable
internal fun ConnectionStatusIcon(status: ConnectionStatus) {
  // The font size's numeric value is reused as dp, so a 12.sp style gives a 12.dp icon and an
  // 11.dp spinner through connectingSize.
  val defaultSize = LocalTextStyle.current.fontSize.value.dp
  val connectingSize = (LocalTextStyle.current.fontSize.value - 1.0F).dp
  // NoIcon emits nothing, leaving the text alone in the pill.
  when (status.icon) {
    EnvironmentStateIcons.Active -> Icon(GenericImageKeys.connectionActive, null, defaultSize)
    EnvironmentStateIcons.Error -> Icon(GenericImageKeys.error, null, defaultSize)
    EnvironmentStateIcons.Hibernated -> Icon(GenericImageKeys.connectionHibernated, null, defaultSize)
    // The spinner colors itself from the current content color with the content alpha applied. It
    // therefore follows the animated finalContentColor set by WithContentColor. Its stroke is 1.dp
    // wide.
    EnvironmentStateIcons.Connecting -> CircularProgressIndicator(Modifier.size(connectingSize), LocalContentColor.current.copy(alpha = LocalContentAlpha.current), 1.dp)
    EnvironmentStateIcons.Offline -> Icon(GenericImageKeys.offline, null, defaultSize)
    EnvironmentStateIcons.NoIcon -> {} // do nothing
  }
}

@Composable
internal fun ConnectionStatusText(status: ConnectionStatus) {
  val i18n = LocalI18n.current
  // remember has no keys, so the initial label is computed once from the first status. Later
  // status changes reach textState only through the LaunchedEffect below.
  var textState by remember { 
    mutableStateOf(status.text.localize(i18n)) 
  }

  // The visibility argument is the negation of isActive, so for Connected the exit transition
  // (fade plus horizontal shrink) runs. For every other status the enter transition runs.
  FadeInOut(
          !status.isActive,
          enter = fadeIn(defaultTween()).plus(expandHorizontally(defaultTween())),
          exit = fadeOut(defaultTween()).plus(shrinkHorizontally(defaultTween()))
  ) {
    // Shows textState rather than status.text, so the displayed label can lag behind the status by
    // the delay below.
    Text(textState)
  }
  // The effect is keyed on the LocalizableString. Each object has a distinct label, so every
  // status change restarts the effect. A locale change alone does not restart it.
  val text = status.text

  // Active status text is applied with a short delay
  LaunchedEffect(text) {
    // Localizes before any delay, capturing the i18n value from this composition.
    val finalText = status.text.localize(i18n)
    // When switching to Connected, the old label, for example "Connecting", stays for 250 ms while
    // the exit animation runs, instead of changing mid-fade. If the status changes again within
    // those 250 ms, the effect is cancelled and relaunched with the new key, so the stale label is
    // never written.
    if (status.isActive) delay(250L)
    // Writing the state triggers recomposition of the Text above with the new label.
    textState = finalText
  }
}
