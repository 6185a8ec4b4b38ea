/*
 * Runs enterprise settings control only while an enterprise account is active and control
 * intervals are known. Account presence and intervals are combined into one flow, and
 * collectLatest cancels the previous loops whenever either changes. When both are present, one
 * loop refreshes settings periodically and another periodically runs every forced-settings checker
 * concurrently.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsControlIntervalsProvider
import com.jetbrains.toolbox.logPrefixContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import org.tinylog.kotlin.Logger

class EnterpriseSettingsController(
  accountManager: AccountManager,
  enterpriseSettingsControlIntervalsProvider: EnterpriseSettingsControlIntervalsProvider,
  private val enterpriseForcedSettingsCheckers: List<EnterpriseForcedSettingsChecker>,
  private val enterpriseSettingsRefresher: EnterpriseSettingsRefresher,
                                   coroutineScope: CoroutineScope,
) {

  init {
    // Launched once from the constructor into the supplied scope, so control lasts as long as that
    // scope.
    coroutineScope.launch(CoroutineName("Enterprise Settings Controller") + logPrefixContext("Enterprise Settings")) {
      // Only react when an enterprise account appears or disappears
      val enterpriseAccount = accountManager.enterprise.activeAccount.distinctUntilChanged { old, new ->
        (old != null && new != null) || (old == null && new == null)
      }
      val settingsControlIntervals = enterpriseSettingsControlIntervalsProvider.intervals
      // A null on either side stops control: the cancelled collection takes its child loops with
      // it and none are restarted.
      combine(enterpriseAccount, settingsControlIntervals) { account, controlIntervals -> account to controlIntervals }
        .collectLatest { (enterpriseAccount, settingsControlIntervals) ->
          if (enterpriseAccount != null && settingsControlIntervals != null) {
            Logger.info("TBE settings control has been started")
            // Both loops are children of the current collection, so a new account or interval
            // value cancels them.
            launch(currentCoroutineContext()) {
              while (isActive) {
                enterpriseSettingsRefresher.refreshSettings()
                // Refresh runs first and then waits, so settings are fetched as soon as control
                // starts.
                delay(settingsControlIntervals.settingsRefreshInterval)
              }
            }
            launch(currentCoroutineContext()) {
              while (isActive) {
                // Checks wait first, so the first check comes one full interval after control
                // starts.
                delay(settingsControlIntervals.forcedSettingsCheckInterval)
                // Checkers run in parallel and the next wait starts only after all finish; with an
                // empty list, only the delay repeats.
                enterpriseForcedSettingsCheckers.map {
                  async {
                    it.ensureForcedSettingsAreApplied()
                  }
                }.awaitAll()
              }
            }
          }
        }
    }
  }
}
