/*
 * Renders an enterprise-configuration proposal inside a caller's Column: a weighted box showing
 * the machine config and proxy settings fills the free space, and a row of Log In and Reject
 * buttons sits below it. Connection retests, acceptance and rejection go to
 * JoinEnterpriseViewModel, while proxy setup goes to the supplied onConfigureProxy callback.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.getUnit

internal class ProposeEnterpriseConfigColumnContent(
    private val machineConfig: TbeMachineConfig,
    private val viewModel: JoinEnterpriseViewModel,
    private val onConfigureProxy: () -> Unit,
    private val i18n: I18n
) {
    @Composable
    operator fun invoke(scope: ColumnScope): Unit = with(scope) {
        Box(
            Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Requires the proxy settings to be the Proxy subtype; any other subtype throws
            // ClassCastException here.
            val proxyViewModel = viewModel.proxySettingsViewModel as SettingsViewModel.Proxy

            // Keyed on viewModel, so the same function reference is kept across recompositions and
            // is rebuilt only when viewModel changes.
            val onSettings = remember(viewModel) {
                viewModel::testConnection
            }

            EnterpriseConfig(
                machineConfig = machineConfig,
                proxySettingsViewModel = proxyViewModel,
                onTestConnectionAgain = onSettings,
                onConfigureProxy = onConfigureProxy
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(getUnit(2.5)),
            verticalAlignment = Alignment.Top,
        ) {
            // When true, the primary button reads "Log In and Connect" instead of "Log In".
            val cwmAfterConnect = viewModel.cwmConnectionAfter
            Button(
                text = if (cwmAfterConnect) i18n.tr("Log In and Connect") else i18n.tr("Log In"),
                primary = true,
                large = true,
                onClick = remember(viewModel) { viewModel::accept }
            )
            Button(
                text = i18n.tr("Reject"),
                large = true,
                onClick = remember(viewModel) { viewModel::done }
            )
        }
    }
}
