/*
 * Builds the settings screen state for one remote environment by merging its name and four section
 * states into a single StateFlow, then hiding the sections that availableSettings leaves out. The
 * `in` checks use the nullable-collection contains extension at the end of this file, so a null
 * set shows every section. Log collection runs in the environment's coroutine scope, and tab
 * switching throws.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

class RemoteSettingsViewModel(
  private val environmentId: DevEnvironmentId,
  environmentName: StateFlow<String>,
  availableSettings: Set<SettingsSection>?,
  val aboutEnvironment: SettingsViewModel.AboutEnvironment,
  override val tools: SettingsViewModel.Tools,
  override val advanced: SettingsViewModel.Advanced,
  override val proxy: SettingsViewModel.Proxy,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val envCoroutineScope: CoroutineScope,
) : SettingsViewModel {

  /**
   * Merges five input flows into one state, and createState receives the latest value of each.
   */
  override val state: StateFlow<SettingsViewState> =
    combineStates(environmentName, tools.state, advanced.state, proxy.state, aboutEnvironment.state) { environmentName, tools, advanced, proxy, aboutEnvironment ->
      createState(
        availableSettings = availableSettings,
        environmentName = environmentName,
        tools = tools,
        advanced = advanced,
        proxy = proxy,
        aboutEnvironment = aboutEnvironment,
      )
    }

  override fun onShowLogFilesClick() {
    // Launches in envCoroutineScope so the click handler returns at once and the work belongs to
    // that scope.
    envCoroutineScope.launch {
      remoteDevLogArchiveCollector.collectAllLogs(environmentId, null)
    }
  }

  override val internal: SettingsViewModel.Internal? = null

  override val appearance: SettingsViewModel.Appearance? = null

  override val about: SettingsViewModel.About? = null

  override val accounts: SettingsViewModel.Accounts? = null

  /**
   * Declared as Nothing, so every call ends in an IllegalStateException from methodIsNotSupported.
   */
  override fun onTabSwitch(
    uiTab: FusEnums.UITab,
    eventGenerator: FusEnums.UIGenerator,
  ): Nothing = methodIsNotSupported()

  private fun methodIsNotSupported(): Nothing = error("method is not supported")

  companion object {
    // Slots two, three and seven are always null. Each other section is kept only if it is
    // allowed; for example, availableSettings = {TOOLS} keeps tools and makes proxy, advanced and
    // aboutEnvironment null. Proxy is non-null here, so only the availability check can drop it.
    private fun createState(
      availableSettings: Set<SettingsSection>?,
      environmentName: String,
      tools: SettingsViewState.Tools?,
      advanced: SettingsViewState.Advanced?,
      proxy: SettingsViewState.Proxy,
      aboutEnvironment: AboutEnvironmentState?,
    ): SettingsViewState = SettingsViewState(
      environmentName.notr(),
      null,
      null,
      tools?.takeIf { SettingsSection.TOOLS in availableSettings },
      proxy.takeIf { SettingsSection.PROXY in availableSettings },
      advanced?.takeIf { SettingsSection.ADVANCED in availableSettings },
      null,
      aboutEnvironment?.takeIf { SettingsSection.ABOUT_ENVIRONMENT in availableSettings },
    )
  }
}

/**
 * A `null` collection means that every section is available.
 */
private operator fun Collection<SettingsSection>?.contains(section: SettingsSection): Boolean = this == null || this.contains(section)
