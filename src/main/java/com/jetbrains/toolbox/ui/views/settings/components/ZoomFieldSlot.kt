package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Outer row content for the zoom setting; it lays out the ZoomSelectSlot content horizontally with
 * one unit of spacing.
 */
internal class ZoomFieldSlot(
    private val i18n: I18n,
    private val state: SettingsViewState.Appearance,
    private val model: SettingsViewModel.Appearance,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The body is skipped when the caller reports nothing changed and no recomposition is
        // forced.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -834730768,
                    changed,
                    -1,
                    "com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection.<anonymous>.<anonymous> (AppearanceBehaviorSection.kt:140)"
                )
            }
            // The key -88227780 matches the trace key in ZoomSelectSlot, and it keeps this content
            // lambda identified across recompositions.
            HorizontalZebra(
                1.unit,
                null,
                null,
                rememberComposableLambda(
                    -88227780,
                    true,
                    ZoomSelectSlot(i18n, state, model),
                    composer,
                    54
                ),
                composer,
                3072,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
