/*
 * Orders the onboarding steps, each carrying a private index from zero to four.
 */
package com.jetbrains.toolbox.settings

enum class TechnicalOnboardingSteps(private val index: Int) {
    Welcome(0),
    EndUserAgreement(1),
    ProxySettings(2),
    IdeServicesSignIn(3),
    Configure(4)

}
