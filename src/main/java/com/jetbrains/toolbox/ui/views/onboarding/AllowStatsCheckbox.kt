/*
 * Renders the onboarding checkbox for sending usage statistics. It reads the flag from the view
 * model's state and sends each toggle back to setStatisticsReportingAllowed.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import org.jetbrains.crystal.Checkbox

@Composable
fun AllowStatsCheckbox(viewModel: EndUserAgreementViewModel) {
    val i18n = LocalI18n.current
    // Collecting the state flow recomposes on every emission, so the check mark follows the
    // model's value.
    val state by viewModel.state.collectAsState()
    Checkbox(
        text = i18n.tr(
            "Help JetBrains to improve {{appName}} by sending anonymous usage statistics",
            "appName" to "Toolbox App"
        ),
        checked = state.statisticsReportingAllowed,
        onCheckedChange = viewModel::setStatisticsReportingAllowed,
    )
}
