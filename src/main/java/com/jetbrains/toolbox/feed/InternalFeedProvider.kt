/*
 * Picks the extra feed locations an internal account should read. Each call reads the active
 * account and the staging setting afresh, so results follow their current values.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.useStaging

class InternalFeedProvider(
    private val accountManager: AccountManager,
    private val settingsManager: SettingsManager
) {
    fun getInternalFeedLocations(): List<FeedLocation> {
        // Add the internal feed only if the user is internal
        val account = accountManager.jba.activeAccount.value
        // A missing account and a non-internal one both give an empty list, since `!= true` treats
        // null as false.
        if (account?.isInternal() != true) {
            return listOf()
        }

        // The staging flag only switches the host; both feed paths stay the same.
        val domain =
            if (settingsManager.settings.value.internal.useStaging)
                "staging.updates.example"
            else "production.updates.example"
        val intColl = FeedLocation("https://secure." + domain + "/feeds/v1/secure-feed.feed.xz.signed")
        // On Apple Silicon Macs the ARM nightly feed is returned second, after the secure feed.
        if (OS.isMacArm) {
            val armLocation = FeedLocation("https://secure." + domain + "/feeds/v1/nightly-arm.feed.xz.signed")
            return listOf(intColl, armLocation)
        }

        return listOf<FeedLocation>(intColl)
    }
}
