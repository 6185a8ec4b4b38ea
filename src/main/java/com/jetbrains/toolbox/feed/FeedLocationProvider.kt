/*
 * Builds the list of feed locations to fetch and picks the bundled feed resource for the current
 * OS. The settings, the active account and the stored skip deadline are reread on every call to
 * feeds. Base feeds come first: they point at the staging host, or at the production host after
 * going through linkUpdater. A preview feed may be appended last.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.useStaging
import com.jetbrains.toolbox.common.platform.OS as PlatformOS
import com.jetbrains.toolbox.util.isAutomatedTest
import kotlinx.datetime.Clock

class FeedLocationProvider(
  private val userId: String,
  private val machineId: String,
  private val accountManager: AccountManager,
  private val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
  private val linkUpdater: LinkUpdater,
) {
  fun feeds(reason: ModelUpdateReason?): List<FeedLocation> {
    // The first match wins, so an automated test reports "automated" even when internal mode is
    // enabled. With no match, no mode parameter is added.
    val mode = when {
      isAutomatedTest() -> "automated"
      settingsManager.settings.value.internal.enabled -> "internal"
      accountManager.getJba().activeAccount.value?.isInternal() == true -> "internal"
      else -> null
    }

    // The null mode is dropped before joining, so the result is "uuid=u&build=Toolbox-N&mid=m"
    // with no trailing separator.
    val queryParameters = listOf(
      "uuid=$userId",
      "build=Toolbox-${Build.buildNumber}",
      "mid=$machineId",
      mode?.let { "mode=$it" }
    ).filterNotNull().joinToString("&")

    // Only the public feed carries the query string. The ARM feed is included only on Mac ARM, so
    // the list holds two or three entries.
    val feeds = listOf(
      "/public-feed.feed.xz.signed?$queryParameters",
      "/public-feed-arm.feed.xz.signed".takeIf { OS.isMacArm },
      "/thirdparty-feed.feed.xz.signed"
    ).filterNotNull()

    return feeds.map { feed ->
      if (settingsManager.settings.value.internal.useStaging) {
        FeedLocation("https://secure.staging.toolbox.app/feeds/v1$feed")
      } else {
        linkUpdater.updateIfNeeded(FeedLocation("https://download.jetbrains.com/toolbox/feeds/v1$feed"))
      }
    } + previewFeed(reason)
  }

  private fun previewFeed(reason: ModelUpdateReason?): List<FeedLocation> {
    return if (accountManager.getJba().activeAccount.value != null) {
      // A user-requested update ignores the skip deadline.
      if (isSkipPeriodOver() || reason == ModelUpdateReason.USER_REQUEST) {
        val url = if (settingsManager.settings.value.internal.useStaging) {
          "https://preview.staging.toolbox.app/feeds/v1/preview-feed.feed.xz.signed"
        } else {
          "https://preview.feed.toolbox.app/feeds/v1/preview-feed.feed.xz.signed"
        }

        // Only this preview entry sets shouldSkipUpdateWhenUnauthorized. The base feeds keep the
        // default of false.
        listOf(FeedLocation(url, shouldSkipUpdateWhenUnauthorized = true))
      } else emptyList()

    } else emptyList()
  }

  /**
   * The comparison is strict, so a deadline equal to the current epoch millisecond still counts as
   * skipping.
   */
  private fun isSkipPeriodOver() = storageManager.storage.value.skipUpdatePreviewFeedUntil < Clock.System.now().toEpochMilliseconds()

  fun feedFromResources(): String {
    // The when lists three OS types.
    return when(PlatformOS.type) {
      PlatformOS.Type.Windows -> "/bundled-windows.feed"
      PlatformOS.Type.Mac -> "/bundled-mac.feed"
      PlatformOS.Type.Linux -> "/bundled-linux.feed"
    }
  }
}
