/*
 * Controls for the internal settings: an icon, a select for the plugin marketplace and a text
 * input for extra system latency. The latency input keeps its own text in remembered state. It
 * reports a Duration to the caller only when the edited text parses as a whole number of
 * milliseconds.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

@Composable
internal fun InternalSettingsIcon() = Icon(GenericImageKeys.settings, size = 2.unit)

/** The plugin marketplace the remote-development plugins come from (production, demo, dev). */
@Composable
internal fun PluginsSourceSelect(source: MarketplaceInstance, onChange: (MarketplaceInstance) -> Unit) {
    // Each option is labelled "moniker (url)", and the chosen instance goes straight to onChange.
    Select(MarketplaceInstance.values.map { SelectItem("${it.moniker} (${it.url})", it) }, source, onSelectedChange = onChange)
}

/** Extra latency added to system calls, in milliseconds; a value that is no number is flagged. */
@Composable
internal fun RowScope.AdditionSystemLatency(latency: Duration, onAdditionalSystemLatencyChange: (Duration) -> Unit) {
    // The remember call has no key, so the text is set from latency only once. A later change to
    // latency from outside does not rewrite what is shown.
    var value by remember { mutableStateOf(TextFieldValue(latency.inWholeMilliseconds.toString())) }
    Input(
        value = value,
        onValueChange = {
            if (it.text != value.text) it.text.toLongOrNull()?.let { ms -> onAdditionalSystemLatencyChange(ms.milliseconds) }
            value = it
        },
        isError = value.text.toLongOrNull() == null,
        label = "Additional system latency (ms)",
    )
}
