package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * The onboarding page: the welcome animation, the step's message and body, the step's main button
 * at the bottom, and the language and region pickers below it.
 */
@Composable
internal fun OnboardingLayout(
    message: @Composable () -> Unit,
    body: @Composable () -> Unit,
    bottomBar: @Composable () -> Unit,
    additionalButtons: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 5.unit, vertical = 4.unit)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.5.unit)) {
            WelcomeAnimation()
            message()
            body()
        }
        Spacer(Modifier.height(2.unit))
        // The pickers fill the width (right-aligned), so they go below the main button.
        bottomBar()
        Spacer(Modifier.height(1.unit))
        additionalButtons()
    }
}

/** The user agreement's full text, reached from the agreement checkbox; backLink leads back. */
@Composable
internal fun EndUserAgreementView(euaText: String, backLink: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(vertical = 2.unit)) {
        backLink()
        Spacer(Modifier.height(1.unit))
        Island(Modifier.weight(1f).padding(horizontal = 2.unit), padding = PaddingValues()) {
            ScrollableColumn(padding = PaddingValues(2.unit)) { SimpleHtmlView(euaText) }
        }
    }
}
