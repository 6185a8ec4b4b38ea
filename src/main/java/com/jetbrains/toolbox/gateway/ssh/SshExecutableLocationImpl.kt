/*
 * Derives the SSH executable from the settings. A user-selected executable takes priority over the
 * provider's default recommended one. Because the state is mapped from the settings flow, it is
 * recomputed whenever the settings change.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.StateFlow

class SshExecutableLocationImpl(
    settingsManager: SettingsManager,
    private val commonOpenSshPathsProvider: CommonOpenSshPathsProvider
) : SshExecutableLocation {

    override val state: StateFlow<SshExecutable?> = settingsManager.settings.mapState {
        it.advanced.userSelectedSshExecutable ?: commonOpenSshPathsProvider.defaultRecommendedExecutable
    }
}
