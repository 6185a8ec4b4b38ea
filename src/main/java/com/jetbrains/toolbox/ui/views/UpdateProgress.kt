/*
 * Renders one secondary text line for the running self-update, collecting the optional progress
 * flow as Compose state so the line redraws on each new value.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.SecondaryText

/** The running self-update's progress: the download share while it downloads, then "Updating…". */
@Composable
internal fun UpdateProgress(i18n: I18n, state: SelfUpdateViewState) {
    val progress = state.downloadingProgress?.collectAsState()?.value
    SecondaryText(
        if (progress != null && !state.updateDownloaded) {
            // The fraction is truncated, so 0.999 shows 99%.
            i18n.tr("Downloading… {{percent}}%", "percent" to (progress * 100).toInt().toString())
        } else {
            i18n.tr("Updating…")
        }
    )
}
