package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.Label

/**
 * Row content that holds only the translated "Theme:" label.
 */
internal class ThemeLabelSlot(
    private val i18n: I18n
) : Function3<RowScope, Composer, Int, Unit> {

    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The body is skipped when nothing changed and no recomposition is forced; i18n is the
        // only input it reads.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    323717433,
                    changed,
                    -1,
                    "com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection.<anonymous>.<anonymous> (AppearanceBehaviorSection.kt:63)"
                )
            }
            Label(i18n.tr("Theme:"), null, false, composer, 0, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
