package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit

/**
 * Row content for the zoom setting: a "Zoom:" label followed by a select of the available scales,
 * wired to the model's scale handler.
 */
internal class ZoomSelectSlot(
    private val i18n: I18n,
    private val state: SettingsViewState.Appearance,
    private val model: SettingsViewModel.Appearance,
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The body is skipped when the caller reports nothing changed and no recomposition is
        // forced; the else branch then reuses the previous output.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -88227780,
                    changed,
                    -1,
                    "com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection.<anonymous>.<anonymous>.<anonymous> (AppearanceBehaviorSection.kt:141)"
                )
            }
            Label(i18n.tr("Zoom:"), null, false, composer, 0, 6)
            composer.startReplaceGroup(1112452817)
            // Each available scale becomes one item, so an empty scale list gives an empty select.
            val options = state.availableScales.map {
                val scale = it.toFloat()
                // The percent shown to the user is truncated toward zero, so a scale of 1.25 gives
                // 125.
                val label = (scale * 100).toInt()
                SelectItem(
                    value = scale,
                    accessibleContent = i18n.tr("Zoom to {{scale}}%", "scale" to label.toString()),
                    content = rememberComposableLambda(
                        -1346149280,
                        true,
                        ZoomItemSlot(label, state, scale),
                        composer,
                        54
                    )
                )
            }
            composer.endReplaceGroup()
            // The change handler is remembered until the model instance changes
            val invalid = composer.changedInstance(model)
            var onScaleChange = composer.rememberedValue()
            // Composer.Empty means nothing was stored yet, which is the case on the first
            // composition.
            if (invalid || onScaleChange === Composer.Empty) {
                onScaleChange = model::onAppScaleChange
                composer.updateRememberedValue(onScaleChange)
            }
            // The current state.scale is shown as selected, and choosing an item passes that
            // item's Float scale to the remembered handler.
            @Suppress("UNCHECKED_CAST")
            Select(
                options,
                state.scale,
                null,
                Modifier.widthIn(max = 13.unit),
                null,
                0f,
                null,
                null,
                false,
                null,
                onScaleChange as (Float) -> Unit,
                composer,
                0,
                0,
                1012
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
