/*
 * Declares the onboarding view model: one observable state, child models for the end-user
 * agreement and transactional proxy settings, and calls to switch screens, finish, test an IDE
 * services connection, change language or region, and sign in.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.StateFlow

interface OnboardingViewModel {
  val state: StateFlow<OnboardingViewState>
  val endUserAgreementViewModel: EndUserAgreementViewModel
  val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional

  fun showEndUserAgreement()
  fun showProxySettings()
  fun showWelcomeScreen()
  fun finishOnboarding()

  fun testIDEServicesConnection(config: TbeMachineConfig)

  fun changeLanguage(language: UILanguage)
  fun changeRegion(region: UIRegion)

  fun signInToEnterprise()
}
