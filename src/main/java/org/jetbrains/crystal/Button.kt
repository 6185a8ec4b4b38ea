/*
 * Draws buttons in three styles: a filled primary one, a borderless text one and an outlined
 * secondary one. Each style picks its colors from hover, press and focus state and hands them to
 * ButtonLayout. The String overload and SplitButton both forward to the content overload. One
 * remembered MutableInteractionSource per button drives the colors chosen here, the press offset
 * in ButtonLayout and the clickable that emits those interactions. ButtonLayout adds sizing,
 * offset, pointer icon, semantics, surface and click handling to the caller's modifier, then lays
 * out the content in a padded Row.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

private val DefaultShape = RoundedCornerShape(0.5.unit)

/**
 * Used when large is false; the default in every overload is chosen from the large flag, so a
 * caller-supplied padding replaces both values.
 */
private val DefaultPaddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 0.5.unit)

private val LargePaddingValues = PaddingValues(horizontal = 3.unit, vertical = 1.unit)

/**
 * Minimum heights that ButtonLayout picks from large; they apply both to the outer modifier and to
 * the inner Row.
 */
private val DefaultMinHeight = 3.unit

private val LargeMinHeight = 4.unit

/**
 * Primary colors are used as given, with no light or dark variant; only the background ones are
 * read through current.
 */
private val PrimaryBackgroundColor = CrystalPalette.Blues.primaryAccent

private val PrimaryHoveredBackgroundColor = CrystalPalette.Blues.primaryAccentHover

private val PrimaryContentColor = CrystalPalette.Grays.white93

private val SecondaryBackgroundColor = Color.Transparent

/**
 * Light and dark variants wrapped in ThemeColor and resolved through current when the button
 * composes.
 */
private val SecondaryHoveredBackgroundColor = ThemeColor(
    light = CrystalPalette.Grays.black6,
    dark = CrystalPalette.Grays.white7
)

private val SecondaryContentColor = ThemeColor(
    light = CrystalPalette.Grays.black90,
    dark = CrystalPalette.Grays.white93
)

private val SecondaryBorderColor = ThemeColor(
    light = CrystalPalette.Grays.black20,
    dark = CrystalPalette.Grays.white26
)

private val TextBackgroundColor = Color.Transparent

private val TextHoveredBackgroundColor = ThemeColor(
    light = CrystalPalette.Grays.black6,
    dark = CrystalPalette.Grays.white7
)

/**
 * Text-style content color; danger replaces it and also DangerContentColor in the secondary style.
 */
private val TextContentColor = CrystalPalette.Blues.secondaryAccent

private val DangerContentColor = CrystalPalette.Statuses.red

/**
 * Pre-configured button. Expected to be used when [text] should be displayed.
 */
@Composable
fun Button(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    isText: Boolean = false,
    danger: Boolean = false,
    large: Boolean = false,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultPaddingValues,
    shape: CornerBasedShape = DefaultShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    onClick: () -> Unit
) {
    // Wraps the string in Text and forwards every other argument unchanged, so both overloads
    // behave the same apart from content.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        primary = primary,
        isText = isText,
        danger = danger,
        large = large,
        padding = padding,
        shape = shape,
        contentStyle = contentStyle,
        colors = colors,
        content = {
            Text(text)
        }
    )
}

/**
 * Pre-configured button. Expected to be used when content should be in the state configured by the button.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    isText: Boolean = false,
    danger: Boolean = false,
    large: Boolean = false,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultPaddingValues,
    shape: CornerBasedShape = DefaultShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    content: @Composable () -> Unit
) {
    // Remembered so it survives recomposition; it is passed into ButtonLayout, so the clickable
    // there emits the hover, press and focus interactions collected here.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    // primary wins over isText and danger, so a primary button ignores danger; isText wins over
    // the outlined style.
    if (primary) {
        val targetBackgroundColor = when {
            // Disabled is checked first, so a disabled primary button never shows the hover color;
            // its base alpha is halved, for example 1.0 becomes 0.5.
            enabled.not() -> PrimaryBackgroundColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
            isHovered || isPressed || isFocused -> PrimaryHoveredBackgroundColor.current
            else -> PrimaryBackgroundColor.current
        }
        // A 100 ms tween while enabled; when disabled, snap makes the color jump to its target at
        // once.
        val backgroundColor by animateColorAsState(
            targetValue = targetBackgroundColor,
            animationSpec = if (enabled) tween(100) else snap()
        )
        // Caller colors replace everything computed here, including the animated background;
        // disabledBackgroundColor is the same animated value, so the dimmed color from above shows
        // when disabled.
        val colors = colors
            ?: ButtonDefaults.buttonColors(
                backgroundColor = backgroundColor,
                contentColor = PrimaryContentColor,
                disabledBackgroundColor = backgroundColor,
                disabledContentColor = PrimaryContentColor.copy(
                    alpha = PrimaryContentColor.alpha * 0.5f
                )
            )

        ButtonLayout(
            modifier = modifier,
            onClick = onClick,
            enabled = enabled,
            large = large,
            padding = padding,
            shape = shape,
            colors = colors,
            interactionSource = interactionSource
        ) {
            // Nested inside ButtonLayout's ProvideTextStyle, so contentStyle replaces the button
            // typography for the content rather than merging with it.
            CompositionLocalProvider(
                LocalTextStyle provides contentStyle,
            ) {
                content()
            }
        }
    } else if (isText) {
        // At rest the background is transparent; any of hover, press or focus moves it to the
        // tinted theme color.
        val backgroundColor by animateColorAsState(
            targetValue = when {
                isHovered || isPressed || isFocused -> TextHoveredBackgroundColor.current
                else -> TextBackgroundColor
            },
            animationSpec = if (enabled) tween(100) else snap()
        )
        // danger only changes the content color; in both cases the disabled content color is the
        // enabled one with its alpha halved.
        val colors = colors
            ?: when {
                danger -> ButtonDefaults.textButtonColors(
                    backgroundColor = backgroundColor,
                    contentColor = DangerContentColor.current,
                    disabledContentColor = DangerContentColor.current.let {
                        it.copy(alpha = it.alpha * 0.5f)
                    }
                )

                else -> ButtonDefaults.textButtonColors(
                    backgroundColor = backgroundColor,
                    contentColor = TextContentColor.current,
                    disabledContentColor = TextContentColor.current.let {
                        it.copy(alpha = it.alpha * 0.5f)
                    }
                )
            }

        ButtonLayout(
            modifier = modifier,
            onClick = onClick,
            enabled = enabled,
            large = large,
            padding = padding,
            shape = shape,
            colors = colors,
            interactionSource = interactionSource
        ) {
            CompositionLocalProvider(
                LocalTextStyle provides contentStyle,
            ) {
                content()
            }
        }
    } else {
        // Same transparent-to-tinted background animation as the text style; the outlined look
        // comes from the border below.
        val backgroundColor by animateColorAsState(
            targetValue = when {
                isHovered || isPressed || isFocused -> SecondaryHoveredBackgroundColor.current
                else -> SecondaryBackgroundColor
            },
            animationSpec = if (enabled) tween(100) else snap()
        )
        // Factor for the border alpha; when disabled, a border color of alpha 0.8 would be drawn
        // at 0.4.
        val borderColorAlpha = if (enabled) 1f else 0.5f
        // Only this branch builds a border, 1 dp wide; the other branches leave ButtonLayout's
        // border at null.
        val border = BorderStroke(
            width = (1f).dp,
            color = SecondaryBorderColor.current.let { it.copy(alpha = it.alpha * borderColorAlpha) }
        )
        // The outlined colors follow the same pattern as the text style: danger swaps in red
        // content, and the disabled content color has half alpha.
        val colors = colors
            ?: when {
                danger -> ButtonDefaults.outlinedButtonColors(
                    backgroundColor = backgroundColor,
                    contentColor = DangerContentColor.current,
                    disabledContentColor = DangerContentColor.current.let {
                        it.copy(alpha = it.alpha * 0.5f)
                    }
                )

                else -> ButtonDefaults.outlinedButtonColors(
                    backgroundColor = backgroundColor,
                    contentColor = SecondaryContentColor.current,
                    disabledContentColor = SecondaryContentColor.current.let {
                        it.copy(alpha = it.alpha * 0.5f)
                    }
                )
            }

        ButtonLayout(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            large = large,
            border = border,
            padding = padding,
            shape = shape,
            colors = colors,
            interactionSource = interactionSource
        ) {
            CompositionLocalProvider(
                LocalTextStyle provides contentStyle,
            ) {
                content()
            }
        }
    }
}

/**
 * Secondary-style button whose content is followed by a chevron. The end padding is 1 unit instead
 * of the default 1.5, while start, top and bottom keep the defaults.
 */
@Composable
fun SplitButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // Needed because the start padding depends on direction; in right-to-left layouts the start
    // side is the right edge.
    val layoutDirection = LocalLayoutDirection.current
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        primary = false,
        padding = PaddingValues(
            start = DefaultPaddingValues.calculateStartPadding(layoutDirection),
            top = DefaultPaddingValues.calculateTopPadding(),
            end = 1.unit,
            bottom = DefaultPaddingValues.calculateBottomPadding()
        ),
        content = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(0.5.unit),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Caller content and chevron sit in one Row with a 0.5 unit gap, centered
                // vertically.
                content()
                // The right-pointing chevron key is rotated 90 degrees clockwise, so it points
                // down.
                Icon(
                    key = GenericImageKeys.chevronRight,
                    size = 2.unit,
                    modifier = Modifier.rotate(90f)
                )
            }
        }
    )
}

/**
 * Adds an optional border, then the background, then a clip, all using the same shape. The clip
 * affects what follows it in the chain, namely the clickable and the Box content.
 */
private fun Modifier.surface(
    shape: Shape,
    backgroundColor: Color,
    border: BorderStroke?,
): Modifier = this
    .then(
        Modifier.run {
            // With no border the chain is returned as it is, so nothing is added.
            if (border != null) {
                border(border, shape)
            } else {
                this
            }
        }
    )
    .background(color = backgroundColor, shape = shape)
    .clip(shape = shape)

/**
 * Shared layout for every button style: it resolves colors for the enabled state, moves the button
 * down 1 dp while pressed, and wraps the content in a clickable surface with a minimum height.
 */
@Composable
private fun ButtonLayout(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    large: Boolean = false,
    border: BorderStroke? = null,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultPaddingValues,
    minHeight: Dp = if (large) LargeMinHeight else DefaultMinHeight,
    shape: CornerBasedShape = DefaultShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable RowScope.() -> Unit
) {
    // ButtonColors returns State; enabled selects between the normal and disabled colors that the
    // caller configured.
    val backgroundColor by colors.backgroundColor(enabled)
    val contentColor by colors.contentColor(enabled)
    val isPressed by interactionSource.collectIsPressedAsState()
    // Target offset in dp: 1 while pressed, 0 otherwise, animated over 100 ms when enabled and
    // snapped when disabled.
    val targetYOffset by if (isPressed) {
        animateFloatAsState(
            targetValue = 1f,
            animationSpec = if (enabled) tween(100) else snap()
        )
    } else {
        animateFloatAsState(
            targetValue = 0f,
            animationSpec = if (enabled) tween(100) else snap()
        )
    }

    // The resolved content color wraps the whole layout, so the content picks it up.
    WithContentColor(contentColor) {
        // The offset is applied after the height constraint and moves the drawing without changing
        // layout size. The hand pointer shows only when enabled. The clickable has no indication,
        // so visual feedback comes only from the color animation and the offset.
        modifier
            .requiredHeightIn(min = minHeight)
            .offset(y = targetYOffset.dp)
            .then(
                Modifier.pointerHoverIcon(
                    if (enabled) PointerIcon.Hand else PointerIcon.Default
                )
            )
            .minimumInteractiveComponentSize()
            .semantics { role = Role.Button }
            .surface(
                shape = shape,
                backgroundColor = backgroundColor,
                border = border
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .let { modifier ->
                Box(
                    modifier = modifier,
                    contentAlignment = Alignment.TopStart,
                    propagateMinConstraints = true
                ) {
                    // Button typography is the base style; the Button overloads override it with
                    // contentStyle inside their content.
                    ProvideTextStyle(value = MaterialTheme.typography.button) {
                        // propagateMinConstraints passes the Box's minimum size to this Row, so
                        // the padded content fills at least the surface. The extra defaultMinSize
                        // keeps the Row itself at minHeight.
                        Row(
                            modifier = Modifier
                                .defaultMinSize(minHeight = minHeight)
                                .padding(paddingValues = padding),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(0.dp),
                            content = content
                        )
                    }
                }
            }
    }
}
