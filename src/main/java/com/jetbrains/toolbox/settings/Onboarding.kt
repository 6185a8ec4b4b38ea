/*
 * Records technical onboarding progress as a serializable value whose meaning depends on a stored
 * format version. Callers see only the derived finished flag, because every field is private.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/**
 * Data missing all three keys decodes as version 0 with the full step count, so it reads as
 * finished.
 */
@Serializable
data class Onboarding(
    private val currentTechnicalStep: Int = TechnicalOnboardingSteps.entries.size,
    private val version: Int = 0,
    private val technicalOnboardingFinished: Boolean = true,
) {
    companion object {
        val empty = Onboarding(currentTechnicalStep = 0, version = 1, technicalOnboardingFinished = false)
        val finished = Onboarding(currentTechnicalStep = TechnicalOnboardingSteps.entries.size, version = 1, technicalOnboardingFinished = true)
    }

    // Version 0 stored only the step index; later versions store the finished flag explicitly.
    val isTechnicalOnboardingFinished: Boolean
        get() = when (version) {
            // A stored step of 2 gives false and 3 gives true, whatever the stored flag says.
            0 -> currentTechnicalStep >= 3
            1 -> technicalOnboardingFinished
            else -> technicalOnboardingFinished
        }
}
