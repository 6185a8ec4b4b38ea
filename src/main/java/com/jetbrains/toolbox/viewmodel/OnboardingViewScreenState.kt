/*
 * Lists the three screens the onboarding state can point to.
 */
package com.jetbrains.toolbox.viewmodel

enum class OnboardingViewScreenState {
  Welcome,
  EndUserAgreement,
  ProxySettings,
}
