package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.TextWithContextHelp

/**
 * Label for the automatic update toggle, with a context help text, plus a lock icon while the
 * setting is locked.
 */
internal class UpdateAutomaticallyLabelSlot(
    private val i18n: I18n,
    private val state: SettingsViewState.Appearance
) : Function3<Modifier, Composer, Int, Unit> {

    override fun invoke(labelModifier: Modifier, composer: Composer, changed: Int) {
        var dirty = changed
        // Mark the label modifier as changed or unchanged when the caller left it undecided
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(labelModifier)) 4 else 2
        }
        // Bits 1 to 2 hold the modifier state, where 2 means same and 4 means changed; the body is
        // skipped only when the modifier is the same and no recomposition is forced.
        if (composer.shouldExecute((dirty and 19) != 18, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1620506917,
                    dirty,
                    -1,
                    "com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection.<anonymous>.<anonymous> (AppearanceBehaviorSection.kt:87)"
                )
            }
            // The modifier bits in positions 1 to 3, shifted left by 9, land in bits 10 to 12
            // (mask 0x1c00), which is the slot for the fourth argument; the icon lambda is passed
            // only while the setting is locked and is null otherwise.
            TextWithContextHelp(
                i18n.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
                null,
                i18n.tr("More on the restricted status"),
                labelModifier,
                null,
                if (state.updateAppAutomatically.isLocked()) `ComposableSingletons$AppearanceBehaviorSectionKt`.INSTANCE.`getLambda$_1719923214$ui`() else null,
                composer,
                0x1c00 and (dirty shl 9),
                18
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
