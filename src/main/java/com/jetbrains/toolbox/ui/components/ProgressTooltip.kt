/*
 * Turns a completion fraction into a localized percentage label and shows it as a tooltip around
 * the caller's content.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.defaultTooltipPlacement

/**
 * Tooltip with information about progress of some calculation
 * @param progress fraction of completion in [0.0f..1.0f]
 */
@Composable
fun ProgressTooltip(
    progress: Float,
    tooltipPlacement: TooltipPlacement? = defaultTooltipPlacement,
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current
    // The value is truncated, not rounded: 0.999f gives 99, and 0.005f gives 0.
    val progressInPercents = (progress * 100).toInt()
    // The count picks the singular or plural message form for the locale, and the same number
    // fills the placeholder.
    val progressStatus = i18n.trn(
        "1% complete",
        "{0,number,integer}% complete",
        progressInPercents.toLong(),
        progressInPercents
    )
    // Passing null explicitly gives the same placement as omitting the argument.
    TooltipArea(progressStatus, tooltipPlacement = tooltipPlacement ?: defaultTooltipPlacement, content = content)
}
