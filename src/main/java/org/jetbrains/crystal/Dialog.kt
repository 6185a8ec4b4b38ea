package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.decorations.keyboardActions
import org.jetbrains.crystal.geometry.unit
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

val dialogCornerRadius: Dp = 1.5.unit

/**
 * Dims the screen behind a dialog: darker in the dark theme, where the window itself is dark.
 */
val dialogSkrimColor = ThemeColor(
    light = CrystalPalette.Grays.black28,
    dark = Color.Black.copy(alpha = 0.4f),
)

private val DialogMaxWidth = 440.dp
private val DialogPadding = 3.unit

fun DialogShape(): RoundedCornerShape = RoundedCornerShape(dialogCornerRadius)

/**
 * A modal dialog over the whole window: the window behind is dimmed and takes no clicks. Enter
 * runs the primary action, Escape the dismiss action (when there is a dismiss button); each action
 * is told whether the mouse or the keyboard started it.
 */
@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    backgroundColor: Color = CrystalPalette.General.popupBackground.current,
    contentColor: Color = CrystalPalette.General.primaryText.current,
    skrimColor: Color = dialogSkrimColor.current,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    titleContent: @Composable (() -> Unit)? = null,
    footerContent: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val currentOnPrimaryAction by rememberUpdatedState(onPrimaryAction)
    val currentOnDismissAction by rememberUpdatedState(onDismissAction)
    // A focusable popup puts the dialog over the whole window, whatever list or row composes it.
    Popup(alignment = Alignment.Center, properties = PopupProperties(focusable = true)) { Box(
        Modifier
            .fillMaxSize()
            .background(skrimColor)
            .pointerInput(Unit) {}
            .keyboardActions(
                onEnter = { if (enabled) currentOnPrimaryAction(EventGenerator.Keyboard) },
                onEscape = if (dismissButton != null) ({ currentOnDismissAction(EventGenerator.Keyboard) }) else null,
            )
            .padding(DialogPadding),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .shadow(1.25.unit, DialogShape())
                .border(1.dp, CrystalPalette.General.popupBorder.current, DialogShape())
                .then(modifier)
                // At most DialogMaxWidth, and no wider than the window less a margin (a required width
                // let it spill past a narrow window, its sides cut off).
                .widthIn(max = DialogMaxWidth),
            shape = DialogShape(),
            color = backgroundColor,
            contentColor = contentColor,
        ) {
            Column(Modifier.padding(DialogPadding), verticalArrangement = Arrangement.spacedBy(2.unit)) {
                titleContent?.let {
                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h3) { it() }
                }
                content()
                footerContent?.invoke()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.unit, Alignment.End)) {
                    if (dismissButton != null) {
                        Button(dismissButton, onClick = { currentOnDismissAction(EventGenerator.Mouse) })
                    }
                    Button(
                        primaryButton,
                        enabled = enabled,
                        primary = !danger,
                        danger = danger,
                        onClick = { currentOnPrimaryAction(EventGenerator.Mouse) },
                    )
                }
            }
        }
    } }
}
