/*
 * Runs the enterprise ("TBE") settings refresh as one applications refresh step. A refresh runs
 * only on a user request or after login, and only when a config and an active enterprise account
 * exist. It fetches options for the installed tools and the minimum supported Toolbox version,
 * then applies them: it reconfigures tools, auto-installs tools, fills the service cache, applies
 * Toolbox settings and updates the license limit status. A mutex-guarded Deferred makes concurrent
 * callers share one in-flight refresh, and the Deferred is cleared when the refresh ends so that
 * the next call starts a new one.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.currentMdcContext
import com.jetbrains.toolbox.withAppendedLogPrefix
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusManager
import com.jetbrains.toolbox.enterprise.EnterpriseToolboxVersionController
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Each dependency is a source of enterprise data or a target that the refreshed options are
 * written into; the refresh itself runs in coroutineScope rather than in the caller's scope.
 */
class EnterpriseSettingsRefresher(
    private val accountManager: AccountManager,
    private val toolManager: ToolManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseMachineConfigRefresher: EnterpriseMachineConfigRefresher,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseToolboxSupportedVersionProvider: EnterpriseToolboxSupportedVersionProvider,
    private val enterpriseToolboxVersionController: EnterpriseToolboxVersionController,
    private val enterpriseToolboxSettingsManager: EnterpriseToolboxSettingsManager,
    private val enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
    private val enterpriseServiceCache: EnterpriseServiceCache,
    private val enterpriseToolInstaller: EnterpriseToolInstaller,
    private val enterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
    private val coroutineScope: CoroutineScope,
) : ApplicationsRefreshStep {

    override val refreshStepId = ApplicationsRefreshStepId("enterprise")

    /**
     * Guards every read and write of refreshDeferred, both when starting a refresh and when
     * clearing it at the end.
     */
    private val mutex = Mutex()
    /**
     * Non-null exactly while a refresh is running; a caller that arrives then awaits this same
     * Deferred instead of starting a second refresh.
     */
    private var refreshDeferred: Deferred<Result<Unit>>? = null

    /**
     * Reasons other than USER_REQUEST and LOGGED_IN, and a missing config, count as success with
     * no work done, while a missing active account is reported as a failure.
     */
    override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
        when (reason) {
            // Settings are refreshed only on a user request or after logging in.
            ModelUpdateReason.USER_REQUEST, ModelUpdateReason.LOGGED_IN -> Unit
            else -> return Result.success(Unit)
        }

        val config = enterpriseConfigManager.config.value
        // A null config means no enterprise setup is loaded, so the step succeeds without touching
        // anything.
        if (config == null) {
            return Result.success(Unit)
        }

        val activeAccount = accountManager.enterprise.activeAccount.value
        if (activeAccount == null) {
            return Result.failure(IllegalStateException("Can't refresh TBE settings due to a missed account"))
        }

        return innerRefreshSettings()
    }

    /**
     * Refresh options and apply to the tools.
     */
    suspend fun refreshSettings() {
        // The Result is not inspected here; failures from this path are only visible through the
        // logs written inside the shared refresh.
        innerRefreshSettings()
    }

    /**
     * Under the mutex it either returns the running Deferred or creates and stores a new one. The
     * await happens after the lock is released, because the refresh's own finally block needs the
     * same mutex to clear refreshDeferred.
     */
    private suspend fun innerRefreshSettings()  = withAppendedLogPrefix("TBE settings refresh") {
        mutex.withLock {
            val ongoingDeferred = refreshDeferred
            if (ongoingDeferred != null) {
                Logger.info("Waiting for ongoing TBE tools settings refresh operation")
                ongoingDeferred
            } else {
                // Starting in coroutineScope means the refresh is not a child of the first caller,
                // and currentMdcContext() carries that caller's logging context into it.
                coroutineScope.async(currentMdcContext()) {
                    val result = try {
                        try {
                            // Runs as a child of the async, so the shared Deferred completes only
                            // after the machine config refresh finishes. Ordinary exceptions are
                            // logged and swallowed so they don't fail the settings refresh, and
                            // cancellation is rethrown.
                            launch {
                                try {
                                    enterpriseMachineConfigRefresher.refreshMachineConfig()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    Logger.warn(e, "Unable to refresh TBE machine config")
                                }
                            }

                            // Keys are channel ids, and channel states for which
                            // toToolInstanceOrNull yields null are left out of the map and so are
                            // never reconfigured.
                            val installedToolInstances =
                                toolManager.model.value.mapNotNull { (channelId, channelState) ->
                                    channelState.toToolInstanceOrNull()?.let {
                                        channelId to it
                                    }
                                }.toMap()
                            val formattedString =
                                installedToolInstances.values.map { displayNameWithVersion(it.channel, it.tool) }

                            Logger.info("Starting refreshing TBE tools settings for the following tools $formattedString")
                            // Fetched concurrently with the minimum supported version request
                            // below; the result is awaited only after that request returns.
                            val toolOptionsDeferred = async {
                                enterpriseToolOptionsProvider.getToolOptions(installedToolInstances.values.map {
                                    AppTypeAndBuild(
                                        it.tool.toolId,
                                        it.tool.buildNumber
                                    )
                                })
                            }

                            val minimumSupportedVersion =
                                enterpriseToolboxSupportedVersionProvider.getMinimumSupportedVersion()

                            val options = toolOptionsDeferred.await()
                            // Toolbox's own options are looked up by the Toolbox app id together
                            // with the currently running build number.
                            val toolboxToolOptions =
                                options?.toolOptions?.get(AppTypeAndBuild(WellKnownApplications.toolbox, Build.buildNumber))
                            val toolboxRestrictionNotification = toolboxToolOptions?.notifications?.ideExpiration
                            // The version check needs only the minimum version, so it runs even
                            // when options is null; the expiration notification passed along may
                            // be null.
                            if (minimumSupportedVersion != null) {
                                enterpriseToolboxVersionController.ensureVersionCompatibility(
                                    minimumSupportedVersion,
                                    toolboxRestrictionNotification
                                )
                            }

                            if (options == null) {
                                Logger.warn("Unable to refresh TBE tool settings due to null options")
                                Result.failure(ResultException("Unable to refresh TBE tool settings due to null options"))
                            } else {
                                // Throws if the refresh has been cancelled, before any changes are
                                // applied to tools, caches or settings.
                                currentCoroutineContext().ensureActive()

                                // Reconfigure tools only if we have something to reconfigure
                                if (installedToolInstances.isNotEmpty() && options.toolOptions.isNotEmpty()) {
                                    Logger.info("Reconfiguring tools with the following options ${options.toolOptions.values.map { it.buildDescription() }}")
                                    Logger.debug { "Options without trimming ${options.toolOptions.values.map { it.buildDescription(false) }}" }

                                    withAppendedLogPrefix("Reconfiguring") {
                                        enterpriseToolsReconfigurator.reconfigure(
                                            installedToolInstances,
                                            options.toolOptions
                                        )
                                    }
                                }

                                // The installer is called only when the options actually list
                                // tools to auto-install.
                                if (options.autoInstalledTools.isNotEmpty()) {
                                    Logger.info("Trying to install following tools if applicable ${options.autoInstalledTools}")
                                    enterpriseToolInstaller.installAutoInstalledTools(options.autoInstalledTools)
                                }

                                // Replaced wholesale on each successful refresh, so a service that
                                // is absent from the new options disappears from the cache.
                                enterpriseServiceCache.cache.value = options.services

                                toolboxToolOptions?.toolboxSettings?.let {
                                    Logger.info("Applying the following Toolbox settings $it")
                                    enterpriseToolboxSettingsManager.applySettings(it)
                                }

                                // When there are no Toolbox options or notifications, this
                                // defaults to false, so the user is reported as not disabled by
                                // limits.
                                val userIsDisabledByLimits = toolboxToolOptions?.notifications?.userIsDisabledByLimits ?: false
                                Logger.info("Updating license limit status to $userIsDisabledByLimits")
                                enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(userIsDisabledByLimits)

                                Result.success(Unit)
                            }
                        } catch (e: Exception) {
                            Logger.warn(e, "Unable to refresh TBE tool settings due to unexpected exception")
                            Result.failure(ResultException("Unable to refresh TBE tool settings due to unexpected exception", e))
                        }
                    } finally {
                        // After clearing, the next caller sees null and starts a fresh refresh. If
                        // the async finishes very quickly, this block waits for the creator to
                        // release the mutex, so the clear always comes after the assignment below.
                        mutex.withLock {
                            refreshDeferred = null
                        }
                        Logger.info("Finished refreshing TBE tools settings")
                    }
                    return@async result
                }.also {
                    // Stored while the mutex is still held, so no other caller can see null
                    // between the Deferred being created and being recorded.
                    refreshDeferred = it
                }
            }
        }.await().also { Logger.debug("Finished waiting for TBE tools settings refresh operation completion") }
    }
}
