/*
 * Draws a back link with a left chevron that also answers the navigate-back hotkey. The callback
 * is told whether the mouse or the hotkey triggered it. NavigateBackLink connects this to the
 * current navigator, taking its back label and calling back with the trigger kind.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import org.jetbrains.crystal.BoxWithHotkey
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

@Composable
fun BackLink(label: LocalizableString = trl("Back"),
             modifier: Modifier = Modifier,
             onClick: (UIGenerator) -> Unit) {
    // Read once so that the tooltip and the link text are localized from the same source.
    val localizationSource = LocalI18n.current
    // Each action lambda is remembered with onClick as its key, so the same instance is reused
    // across recompositions until a different callback is passed.
    BoxWithHotkey(hotkey = NavigateBack, tooltip = label.localize(localizationSource), modifier = modifier,
        action = remember(onClick) {
            { onClick(UIGenerator.HOTKEY) }
        }) {
        Link(
            text = label.localize(localizationSource),
            leadingIcon = GenericImageKeys.chevronLeft,
            leadingIconSpacer = 2.unit,
            onClick = remember(onClick) {
                { onClick(UIGenerator.MOUSE) }
            }
        )
    }
}

@Composable
fun NavigateBackLink(modifier: Modifier = Modifier) {
    val navigator = LocalNavigator.current
    val backLabel = navigator.backLabel
    // Remembered with the navigator as its key, so the callback stays the same object while the
    // same navigator is provided.
    BackLink(backLabel, modifier, remember(navigator) {
        { uiGenerator: UIGenerator -> navigator.back(generator = uiGenerator) }
    })
}
