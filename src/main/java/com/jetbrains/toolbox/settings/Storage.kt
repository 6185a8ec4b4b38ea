/*
 * Holds the user's persisted settings as one serializable record whose defaults fill any key
 * missing from the stored data. Its only logic resolves a tool's freshness period: a stored
 * per-application entry wins, otherwise one is built from the launch date.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Storage(
    val displayAvailableSubscriptions: Boolean = true,
    val displayAvailableTools: Boolean = true,
    val firstRunDate: String? = null,
    val selectedMainPageTab: Tab = DEFAULT_MAIN_PAGE_TAB,
    val acceptedLicenseAgreementHashes: List<String> = listOf(),
    @SerialName("lastStartedVersion") val lastStartedBuildNumber: BuildNumber = BuildNumber.ZERO,
    @SerialName("lastShownWhatsNewVersion") val lastShownWhatsNewBuildNumber: BuildNumber? = null,
    val toolFreshness: Map<ApplicationType, FreshnessPeriod> = mapOf(),
    val dataloreConnected: Boolean = false,
    val skipUpdatePreviewFeedUntil: Long = 0L,
    private val addedServiceNameToAccountTokens: Boolean = false,
    val onboarding: Onboarding = Onboarding.finished,
    val expandedListSections: Map<String, Boolean> = mapOf(),
    val displayAvailableServices: Boolean = true,
    val preferredKeychain: String? = null,
    val lastFeedsRefreshTime: Long = 0L,
) {
    /**
     * A stored toolFreshness entry is returned as is, even when launchDate is given.
     */
    fun getFreshnessPeriodFor(applicationType: ApplicationType, launchDate: LocalDate?) : FreshnessPeriod? {
        var freshnessPeriod =  toolFreshness[applicationType]

        // Tools never seen before count as unseen from their launch date
        if (freshnessPeriod == null && launchDate != null) {
            // The fallback ends Freshness.Unseen.days after launchDate, at UTC midnight, and is
            // not saved into toolFreshness, so each call rebuilds it.
            freshnessPeriod = FreshnessPeriod(
                Freshness.Unseen,
                launchDate.plus(Freshness.Unseen.days)
                    .atStartOfDayIn(TimeZone.UTC)
            )
        }

        // Null only when the type has no entry and launchDate is null.
        return freshnessPeriod
    }
}
