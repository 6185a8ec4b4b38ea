/*
 * Shows an onboarding screen where the user edits proxy settings through a transactional view
 * model before connecting to the IDE services. Edits stay pending until the Connect button calls
 * save. The back link calls reset instead, so leaving that way drops them. Both paths finish by
 * calling onBack: Connect always reports MOUSE as the UI generator, while the back link forwards
 * the generator it received.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.BackLink
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.settings.components.ProxySettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun ProxySettingsView(proxySettingsViewModel: SettingsViewModel.Proxy.Transactional, onBack: (uiGenerator: FusEnums.UIGenerator) -> Unit) {
    val i18n = LocalI18n.current
    IslandView(
        title = ViewTitle(trl("Proxy settings")),
        topEndContent = {
            // Going back discards unsaved proxy changes
            BackLink(onClick = { uiGenerator ->
                proxySettingsViewModel.reset()
                onBack.invoke(uiGenerator)
            })
        }
    ) {
        ScrollableColumn(padding = PaddingValues(5.unit)) {
            Text(
                text = i18n.tr(
                    "Please specify the proxy settings to connect to {{ideServicesName}}",
                    "ideServicesName" to "JetBrains IDE Services"
                )
            )

            Spacer(Modifier.height(4.unit))

            // Passes empty PaddingValues, leaving the outer spacing to the column's 5-unit
            // padding.
            ProxySettings(proxySettingsViewModel, PaddingValues(), compactView = false)

            Spacer(Modifier.height(4.unit))

            // Connect is always enabled, so it saves and returns even when nothing changed. save
            // runs before onBack, so the pending values are committed before the screen is left.
            Button(
                text = i18n.tr("Connect"),
                enabled = true,
                onClick = {
                    proxySettingsViewModel.save()
                    onBack.invoke(FusEnums.UIGenerator.MOUSE)
                }
            )
        }
    }
}
