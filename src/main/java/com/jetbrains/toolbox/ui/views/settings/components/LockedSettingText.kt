/*
 * Shows a translated notice that the organization restricts changes to this setting, applying the
 * caller's modifier to the text.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n

@Composable
internal fun LockedSettingText(modifier: Modifier = Modifier) {
    // Reads the translator provided by the LocalI18n composition local.
    val i18n = LocalI18n.current
    Text(
        text = i18n.tr("Changes are restricted by the organization"),
        modifier = modifier
    )
}
