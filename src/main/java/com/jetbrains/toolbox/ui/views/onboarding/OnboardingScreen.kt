/*
 * Renders the onboarding flow as Compose UI driven by the state flow of OnboardingViewModel.
 * OnboardingScreen collects that state and switches on its screen value between the welcome
 * screen, the end-user agreement and the proxy settings. Both secondary screens return to welcome
 * through showWelcomeScreen. The welcome screen has two variants, chosen by whether an admin
 * machine config is present: a plain one with the app logo and a Start button, and an enterprise
 * one with connection details and a Log In button. Both variants share the agreement and
 * statistics checkboxes and a language and region row, whose choices are logged to usage
 * statistics before reaching the view model.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.AppImages
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.BackLink
import com.jetbrains.toolbox.ui.views.EnterpriseConfig
import com.jetbrains.toolbox.ui.views.settings.components.LanguageSelect
import com.jetbrains.toolbox.ui.views.settings.components.RegionSelect
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun OnboardingScreen(
    onboardingViewModel: OnboardingViewModel,
) {
    // Delegating to collectAsState recomposes this function whenever the view model emits a new
    // state, so navigation is done purely by changing state.screen.
    val state by onboardingViewModel.state.collectAsState()
    when (state.screen) {
        OnboardingViewScreenState.Welcome -> {
            // A non-null admin machine config selects the enterprise variant and passes that
            // config down; only when it is null does the elvis branch show the plain welcome view.
            state.adminMachineConfig?.let {
                IdeServicesOnboardingView(onboardingViewModel, it)
            } ?: run {
                WelcomeOnboardingView(onboardingViewModel)
            }
        }

        OnboardingViewScreenState.EndUserAgreement -> {
            // The back link only asks the view model for the welcome screen; the resulting state
            // emission redraws this when block.
            EndUserAgreementView(
                onboardingViewModel.endUserAgreementViewModel.euaText,
                backLink = {
                    BackLink(modifier = Modifier.padding(start = 2.unit)) { onboardingViewModel.showWelcomeScreen() }
                }
            )
        }
        OnboardingViewScreenState.ProxySettings -> {
            ProxySettingsView(onboardingViewModel.proxySettingsViewModel, onBack = {
                onboardingViewModel.showWelcomeScreen()
            })
        }
    }


}

@Composable
private fun WelcomeOnboardingView(onboardingViewModel: OnboardingViewModel) {
    val i18n = LocalI18n.current
    OnboardingLayout(
        message = {
            Image(AppImages.appLogo, modifier = Modifier.height(8.unit), contentDescription = "ToolboxLogo")
        },
        body = {
            UASection(onboardingViewModel)
        },
        bottomBar = {
            Button(i18n.tr("Start"), primary = true, onClick = { onboardingViewModel.finishOnboarding() })
        },
        additionalButtons = {
            LanguageAndRegion(onboardingViewModel)
        }
    )
}

@Composable
private fun IdeServicesOnboardingView(
    onboardingViewModel: OnboardingViewModel,
    machineConfig: TbeMachineConfig,
) {
    val i18n = LocalI18n.current
    OnboardingLayout(
        message = {
            val proxySettingsViewModel = onboardingViewModel.proxySettingsViewModel as SettingsViewModel.Proxy
            EnterpriseConfig(
                machineConfig,
                proxySettingsViewModel,
                onTestConnectionAgain = { onboardingViewModel.testIDEServicesConnection(machineConfig) },
                onConfigureProxy = { onboardingViewModel.showProxySettings() }
            )
        },
        body = {
            UASection(onboardingViewModel)
        },
        bottomBar = {
            Button(i18n.tr("Log In"), primary = true, onClick = {
                onboardingViewModel.signInToEnterprise()
            })
        },
        additionalButtons = {
            LanguageAndRegion(onboardingViewModel)
        }
    )
}

@Composable
private fun UASection(onboardingViewModel: OnboardingViewModel) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A method reference lets the checkbox open the agreement screen without knowing about
        // navigation.
        UserAgreementCheckbox(onboardingViewModel.endUserAgreementViewModel, onboardingViewModel::showEndUserAgreement)

        Spacer(Modifier.height(1.5.unit))

        AllowStatsCheckbox(onboardingViewModel.endUserAgreementViewModel)
    }
}

@Composable
private fun LanguageAndRegion(onboardingViewModel: OnboardingViewModel) = with(LocalStatisticsManager.current) {
    // This collects the same state flow independently, so the selectors recompose with the current
    // language and region.
    val state by onboardingViewModel.state.collectAsState()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(1.5.unit, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LanguageSelect(state.supportedLanguages,
            state.language, onLanguageSelect = {
                logger.logVararg(Fus.Counters.UI.selfSettings) {
                    action = FusEnums.UIAction.CHANGE_LANGUAGE
                    generator = FusEnums.UIGenerator.MOUSE
                    // The chosen language is recorded through its toString form.
                    language = it.toString()
                }
                onboardingViewModel.changeLanguage(it)
            }, renderSelectedValue = {
                OnboardingLanguageSelected(it)
            })
        RegionSelect(state.region, onRegionChange = {
            logger.logVararg(Fus.Counters.UI.onboarding) {
                action = FusEnums.UIAction.CHANGE_REGION
                generator = FusEnums.UIGenerator.MOUSE
                region = it
            }
            onboardingViewModel.changeRegion(it)
        },
            renderSelectedValue = {
                OnboardingRegionSelected(it)
            })
    }
}

@Composable
internal fun OnboardingLanguageSelected(language: UILanguage) {
    // The row is capped at 16 units wide, and the title ellipsizes on a single line when a long
    // language name would overflow.
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        modifier = Modifier.widthIn(max = 16.unit)
    ) {
        // The secondary text colour wraps both children, so the globe icon and the title are
        // tinted alike.
        WithContentColor(CrystalPalette.General.secondaryText) {
            Icon(
                GenericImageKeys.global,
                size = 2.unit
            )
            Text(
                language.title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

@Composable
internal fun OnboardingRegionSelected(region: UIRegion) {
    val i18n = LocalI18n.current
    SecondaryText(
        when (region) {
            // An unset region shows the translated generic label "Region", while any other region
            // shows its own localized title.
            UIRegion.NOT_SPECIFIED -> i18n.tr("Region")
            else -> region.title.localize(i18n)
        },
        modifier = Modifier.widthIn(max = 16.unit),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
