package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n

import kotlinx.coroutines.delay

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

@Composable
fun ConnectionStatus(status: ConnectionStatus, modifier: Modifier = Modifier) {
  val finalContentColor by animateColorAsState(status.color.current, defaultTween())
  val finalBackgroundColor by animateColorAsState(status.background.current, defaultTween())
  // Active hides the text, so the pill is tightened to hug the icon alone.
  val finalHorizontalPadding by animateDpAsState(if (status.isActive) 0.5.unit else 0.75.unit, defaultTween())
  WithContentColor(finalContentColor, LocalTextStyle provides MaterialTheme.typography.body3) {
    HorizontalZebra(
            3.dp,
            modifier.background(finalBackgroundColor, RoundedCornerShape(11.dp)).padding(horizontal = finalHorizontalPadding).height(18.dp),
            Alignment.CenterVertically
    ) {
      ConnectionStatusIcon(status)
      ConnectionStatusText(status)
    }
  }
}

@Composable
internal fun ConnectionStatusIcon(status: ConnectionStatus) {
  val defaultSize = LocalTextStyle.current.fontSize.value.dp
  // The spinner is one dp smaller than the icons, with the font size read as dp: a 12sp style
  // gives 12dp icons and an 11dp spinner.
  val connectingSize = (LocalTextStyle.current.fontSize.value - 1.0F).dp
  when (status.icon) {
    EnvironmentStateIcons.Active -> Icon(GenericImageKeys.connectionActive, null, defaultSize)
    EnvironmentStateIcons.Error -> Icon(GenericImageKeys.error, null, defaultSize)
    EnvironmentStateIcons.Hibernated -> Icon(GenericImageKeys.connectionHibernated, null, defaultSize)
    // Alpha is applied explicitly so the spinner matches the current content color and alpha.
    EnvironmentStateIcons.Connecting -> CircularProgressIndicator(Modifier.size(connectingSize), LocalContentColor.current.copy(alpha = LocalContentAlpha.current), 1.dp)
    EnvironmentStateIcons.Offline -> Icon(GenericImageKeys.offline, null, defaultSize)
    EnvironmentStateIcons.NoIcon -> {} // do nothing
  }
}

@Composable
internal fun ConnectionStatusText(status: ConnectionStatus) {
  val i18n = LocalI18n.current
  // Computed once on first composition; later text changes reach the screen only through the
  // effect below.
  var textState by remember { 
    mutableStateOf(status.text.localize(i18n)) 
  }

  FadeInOut(
          !status.isActive,
          fadeIn = fadeIn(defaultTween()).plus(expandHorizontally(defaultTween())),
          fadeOut = fadeOut(defaultTween()).plus(shrinkHorizontally(defaultTween()))
  ) {
    Text(textState)
  }
  val text = status.text

  // Active status text is applied with a short delay
  LaunchedEffect(text) {
    // Localized before the delay so the value applied is the one for the text this effect was
    // started with.
    val finalText = status.text.localize(i18n)
    // Only a switch to an active status waits: the text is hidden then, so the old text stays
    // shown while it fades out. Because the effect is keyed on the text, a newer text cancels a
    // pending delay.
    if (status.isActive) delay(250L)
    textState = finalText
  }
}
