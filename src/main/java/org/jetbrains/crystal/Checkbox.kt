/*
 * Provides a labelled checkbox built on the Material checkbox, plus colour sets that the Material
 * checkbox, radio button and switch query for each state. Checkbox makes the whole row toggleable
 * and gives the inner box a null callback, so one click toggles exactly once. The colour classes
 * pick a colour from the enabled and checked flags and return it as Compose State. Box, checkmark
 * and radio colours animate with fastTween, while border, thumb and track colours change at once.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.CheckboxColors
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * A checkbox with its label: the whole row toggles it. The label lines up with the box by
 * baseline; a disabled checkbox and label are drawn at half alpha.
 */
@Composable
fun Checkbox(
    text: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.colors(),
    onCheckedChange: (Boolean) -> Unit,
) {
    // The row keeps one interaction source across recompositions; toggleable is given a null
    // indication, so the row draws no press ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier
            .toggleable(checked, interactionSource, null, enabled, Role.Checkbox, onCheckedChange)
            .cursor(PointerIcon.Hand, enabled)
    ) {
        // When disabled, the box and label draw at alpha 0.5; when enabled, they keep whatever
        // content alpha the caller already provides.
        CompositionLocalProvider(LocalContentAlpha provides if (enabled) LocalContentAlpha.current else 0.5f) {
            alignedByBaseline {
                // The row handles clicks, so the box itself takes none.
                androidx.compose.material.Checkbox(
                    checked = checked,
                    onCheckedChange = null,
                    modifier = Modifier.cursor(PointerIcon.Hand, enabled),
                    enabled = enabled,
                    colors = colors,
                )
            }
            Spacer(Modifier.width(1.unit))
            // A weight with fill = false lets a long label shrink and wrap inside the row instead
            // of widening it, while a short label keeps its natural width.
            Text(text, Modifier.alignByBaseline().weight(1f, fill = false))
        }
    }
}

/**
 * Checkbox colours for each state: the box is filled with the checked colour, an unchecked box has
 * only a border, and the checkmark shows only on a checked box.
 */
internal class DefaultCheckboxColors(
    private val checkedBoxColor: Color,
    private val checkedBorderColor: Color,
    private val checkmarkColor: Color,
    private val uncheckedBorderColor: Color,
    private val uncheckedBoxColor: Color,
    private val uncheckedCheckmarkColor: Color,
    private val disabledCheckedBoxColor: Color,
    private val disabledCheckedBorderColor: Color,
    private val disabledUncheckedBorderColor: Color,
    private val disabledUncheckedBoxColor: Color,
) : CheckboxColors, EnabledStateAwareCheckmarkColor {
    /**
     * The one-argument form treats the box as enabled, so it returns the same colour as the
     * enabled path below.
     */
    @Composable
    override fun checkmarkColor(state: ToggleableState): State<Color> = checkmarkColor(true, state)

    /**
     * The enabled flag is ignored here: only Off gives the unchecked checkmark colour, so On and
     * Indeterminate both show the checkmark colour, enabled or not.
     */
    @Composable
    override fun checkmarkColor(enabled: Boolean, state: ToggleableState): State<Color> =
        animateColorAsState(if (state == ToggleableState.Off) uncheckedCheckmarkColor else checkmarkColor, fastTween())

    @Composable
    override fun boxColor(enabled: Boolean, state: ToggleableState): State<Color> = animateColorAsState(
        when {
            // Off picks between the two unchecked fills by enabled; every other state falls
            // through to the checked fills. For example, disabled and Indeterminate gives
            // disabledCheckedBoxColor.
            state == ToggleableState.Off -> if (enabled) uncheckedBoxColor else disabledUncheckedBoxColor
            enabled -> checkedBoxColor
            else -> disabledCheckedBoxColor
        },
        fastTween()
    )

    /**
     * The border follows the same choice as the box but changes at once through
     * rememberUpdatedState, while the fill animates toward its new colour.
     */
    @Composable
    override fun borderColor(enabled: Boolean, state: ToggleableState): State<Color> = rememberUpdatedState(
        when {
            state == ToggleableState.Off -> if (enabled) uncheckedBorderColor else disabledUncheckedBorderColor
            enabled -> checkedBorderColor
            else -> disabledCheckedBorderColor
        }
    )
}

/**
 * Radio colours: the selected colour, or the unselected one, at the disabled alpha when disabled.
 */
internal class DefaultRadioButtonColors(
    private val selectedColor: Color,
    private val unselectedColor: Color,
    private val selectedDisabledAlpha: Float,
    private val unselectedDisabledAlpha: Float,
) : androidx.compose.material.RadioButtonColors {
    @Composable
    override fun radioColor(enabled: Boolean, selected: Boolean): State<Color> {
        val color = if (selected) selectedColor else unselectedColor
        // For example, a selected, disabled radio whose selected colour has alpha 0.8 and whose
        // selectedDisabledAlpha is 0.5 is drawn at alpha 0.4; an enabled radio keeps the colour's
        // own alpha.
        val alpha = if (enabled) 1f else if (selected) selectedDisabledAlpha else unselectedDisabledAlpha
        // The factor multiplies the colour's existing alpha rather than replacing it, and the
        // result animates with fastTween.
        return animateColorAsState(color.copy(alpha = color.alpha * alpha), fastTween())
    }
}

/**
 * Toggle colours: thumb and track for each of checked, unchecked, and their disabled forms.
 */
internal class DefaultSwitchColors(
    private val checkedThumbColor: Color,
    private val checkedTrackColor: Color,
    private val uncheckedThumbColor: Color,
    private val uncheckedTrackColor: Color,
    private val disabledCheckedThumbColor: Color,
    private val disabledCheckedTrackColor: Color,
    private val disabledUncheckedThumbColor: Color,
    private val disabledUncheckedTrackColor: Color,
) : androidx.compose.material.SwitchColors {
    /**
     * Enabled is checked first and then checked, which chooses one of four thumb colours; the
     * value switches without animation.
     */
    @Composable
    override fun thumbColor(enabled: Boolean, checked: Boolean): State<Color> = rememberUpdatedState(
        if (enabled) {
            if (checked) checkedThumbColor else uncheckedThumbColor
        } else {
            if (checked) disabledCheckedThumbColor else disabledUncheckedThumbColor
        }
    )

    /**
     * The track uses the same four-way choice as the thumb.
     */
    @Composable
    override fun trackColor(enabled: Boolean, checked: Boolean): State<Color> = rememberUpdatedState(
        if (enabled) {
            if (checked) checkedTrackColor else uncheckedTrackColor
        } else {
            if (checked) disabledCheckedTrackColor else disabledUncheckedTrackColor
        }
    )
}
