/*
 * Keeps settings pushed by an enterprise account in step with that account's sign-in state and
 * writes them into the user's Toolbox settings. A coroutine watches the enterprise account: on
 * sign-out it clears both the exposed and the stored settings, and on sign-in it loads the stored
 * settings or a default instance. applySettings copies each present value into the user settings
 * through SettingsManager, then saves the payload and publishes it. lockedSettings is derived from
 * the same flow and lists the entries marked forced.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.settings.SettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class EnterpriseToolboxSettingsManagerImpl(
    accountManager: AccountManager,
    private val settingsManager: SettingsManager,
    private val enterpriseToolboxSettingsStorage: EnterpriseToolboxSettingsStorage,
    private val coroutineScope: CoroutineScope,
) : EnterpriseToolboxSettingsManager, LockedSettingsContributor {

    // We need to monitor account so that we wipe applied settings on sign out
    private val _settings = MutableStateFlow<EnterpriseToolboxSettings?>(null)
    /**
     * Null until a signed-in enterprise account is seen, and null again after sign-out.
     */
    override val settings: StateFlow<EnterpriseToolboxSettings?> = _settings.asStateFlow()

    init {
        coroutineScope.launch {
            // The comparator treats two values as equal when both are null or both are non-null,
            // so only transitions pass. For example, the sequence null, A, B, null is collected as
            // null, A, null.
            accountManager
                .enterprise
                .activeAccount
                // Only react to signing in or out, not to switching between accounts
                .distinctUntilChanged { old, new ->
                    old != null && new != null ||
                            old == null && new == null
                }
                .collect {
                    if (it == null) {
                        // The exposed value is cleared before the stored copy is removed, so
                        // lockedSettings drops its locks at once.
                        _settings.value = null
                        enterpriseToolboxSettingsStorage.removeSettings()
                    } else {
                        // While signed in, settings is never null: missing storage falls back to a
                        // default-constructed instance.
                        _settings.value = enterpriseToolboxSettingsStorage.getSettings() ?: EnterpriseToolboxSettings()
                    }
                }
        }
    }

    override fun applySettings(
        settings: EnterpriseToolboxSettings
    ) {
        coroutineScope.launch {
            // Read before the update so each incoming value is compared with what was last pushed,
            // not with the user's current setting.
            val appliedSettings = enterpriseToolboxSettingsStorage.getSettings()

            settingsManager.updateSettings {
                var selfSettings = it

                val updateToolboxAutomatically = settings.updateToolboxAutomatically
                if (updateToolboxAutomatically != null) {
                    // An unforced value equal to the previously applied one is not rewritten, so a
                    // local change the user made after the last push survives a repeated push.
                    // Forced, new or changed values are written. Example: applied true, incoming
                    // unforced true gives skip, and a user's false stays false. Incoming forced
                    // true writes true.
                    val skip = !updateToolboxAutomatically.forced &&
                            appliedSettings?.updateToolboxAutomatically != null &&
                                (appliedSettings.updateToolboxAutomatically.value == updateToolboxAutomatically.value)
                    if (!skip) {
                        selfSettings = selfSettings.copy(
                            update = it.update.copy(
                                installAutomatically = updateToolboxAutomatically.value
                            )
                        )
                    }
                }

                val updateToolsAutomatically = settings.updateToolsAutomatically
                if (updateToolsAutomatically != null) {
                    // Same skip rule as above, applied to the tools update flag.
                    val skip = !updateToolsAutomatically.forced &&
                            appliedSettings?.updateToolsAutomatically != null &&
                            (appliedSettings.updateToolsAutomatically.value == updateToolsAutomatically.value)
                    if (!skip) {
                        selfSettings = selfSettings.copy(
                            tools = selfSettings.tools.copy(
                                updateAllAutomatically = updateToolsAutomatically.value
                            )
                        )
                    }
                }

                val sendAnonymousUserStatistics = settings.sendAnonymousUserStatistics
                if (sendAnonymousUserStatistics != null) {
                    // Same skip rule, applied to the statistics flag.
                    val skip = !sendAnonymousUserStatistics.forced &&
                            appliedSettings?.sendAnonymousUserStatistics != null &&
                            (appliedSettings.sendAnonymousUserStatistics.value == sendAnonymousUserStatistics.value)
                    if (!skip) {
                        selfSettings = selfSettings.copy(
                            statistics = selfSettings.statistics.copy(
                                enabled = sendAnonymousUserStatistics.value
                            )
                        )
                    }
                }

                // Gateway goes into the internal section and has no matching entry in
                // lockedSettings, so it is never shown as locked.
                val enableGatewayIntegration = settings.enableGatewayIntegration
                if (enableGatewayIntegration != null) {
                    val skip = !enableGatewayIntegration.forced &&
                            appliedSettings?.enableGatewayIntegration != null &&
                            (appliedSettings.enableGatewayIntegration.value == enableGatewayIntegration.value)
                    if (!skip) {
                        selfSettings = selfSettings.copy(
                            internal = selfSettings.internal.copy(
                                gateway = enableGatewayIntegration.value
                            )
                        )
                    }
                }

                return@updateSettings selfSettings
            }

            // Saved only after the user settings are updated, so the next call compares against
            // this payload. Publishing it also recomputes lockedSettings.
            enterpriseToolboxSettingsStorage.saveSettings(settings)
            _settings.value = settings
        }
    }

    /**
     * Only entries with forced == true lock a setting. A null value, meaning signed out, yields an
     * empty collection.
     */
    override val lockedSettings: StateFlow<Collection<LockedSetting>> = settings.mapState {
        val result = mutableSetOf<LockedSetting>()
        val updateToolboxAutomatically = it?.updateToolboxAutomatically
        if (updateToolboxAutomatically?.forced == true) {
            result.add(LockedSetting.InstallUpdatesAutomatically)
        }

        val updateToolsAutomatically = it?.updateToolsAutomatically
        if (updateToolsAutomatically?.forced == true) {
            result.add(LockedSetting.InstallToolUpdatesAutomatically)
        }

        val sendAnonymousUserStatistics = it?.sendAnonymousUserStatistics
        if (sendAnonymousUserStatistics?.forced == true) {
            result.add(LockedSetting.SendStatistics)
        }

        // Returns an immutable copy, so consumers never hold the mutable set built above.
        result.toSet()
    }
}
