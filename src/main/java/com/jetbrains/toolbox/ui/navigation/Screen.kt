/*
 * Defines the closed set of navigation destinations as one sealed class, where every destination
 * gives a string id and a flag saying whether navigation is allowed. The marker interfaces group
 * destinations: TopLevelScreen, RemoteEnvironmentScreen, which carries an optional dev environment
 * id, and RemoteScreen, which carries a provider id. Several data classes keep Compose mutable
 * state or coroutine flows as body properties. Kotlin leaves body properties out of equals,
 * hashCode and copy, so that state can change while equality still depends only on the constructor
 * values.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.crystal.animations.HighlightTarget

/**
 * allowNavigation defaults to true. The subclasses that pass false are UnhandledError, Onboarding,
 * EndUserAgreement, ProposeInstall, ProposeEnterpriseConfig and ModalAction.
 */
sealed class Screen(val allowNavigation: Boolean = true) {
  /**
   * Most subclasses compute id in a getter on each access, so it can follow changing state.
   * PatronusBuild and Subscription instead store it once at construction.
   */
  abstract val id: String

  data object Main : Screen(), TopLevelScreen {
    /**
     * The simple class name of this object gives the id "Main".
     */
    override val id: String
      get() = Main.javaClass.simpleName
  }

  data class UnhandledError(val error: Throwable) : Screen(false) {
    override val id: String
      get() = "Unhandled error"
  }

  /**
   * Main, Recents, RhizomeBacked and GatewayProvider implement this marker.
   */
  sealed interface TopLevelScreen //DO NOT add any fields to this interface

  sealed interface RemoteEnvironmentScreen {
    /**
     * The type is nullable here, and GatewayEnvironment narrows it to a non-null DevEnvironmentId.
     */
    val devEnvironmentId: DevEnvironmentId?
  }

  data class Welcome constructor(val channelId: ChannelId) : Screen() {
    override val id: String
      get() = "Welcome to $channelId"
  }

  data object Onboarding : Screen(false) {
    override val id: String
      get() = "onboarding"
  }

  data object Recents : Screen(), TopLevelScreen {
    override val id: String
      get() = Recents.javaClass.simpleName
  }

  /**
   * The caller supplies the id directly, so two RhizomeBacked screens are equal exactly when their
   * ids match.
   */
  data class RhizomeBacked(override val id: String) : Screen(), TopLevelScreen

  data class Settings(
    val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
    private val initialHighlightedField: HighlightTarget? = null,
    val navigateBackOnLogin: Boolean = false,
  ) : Screen() {
    /**
     * This state is seeded once from initialSelectedTab. copy() builds fresh state from the
     * constructor value and does not carry over the current tab.
     */
    internal val observableSelectedTab = mutableStateOf(initialSelectedTab)

    internal val observableHighlightedField = mutableStateOf(initialHighlightedField)

    /**
     * The id follows the live tab. After the user switches tabs, id reads "Toolbox App Settings
     * (<new tab name>)", while equality still compares initialSelectedTab.
     */
    override val id: String
      get() = "Toolbox App Settings (${observableSelectedTab.value.name})"
  }

  data object EndUserAgreement : Screen(false) {
    override val id: String
      get() = "JetBrains User Agreement"
  }

  data object ThirdParty : Screen() {
    override val id: String
      get() = "Third-Party Software List"
  }

  data class GatewayErrorMoreInfo(
    val devEnvironmentName: String,
    val backgroundColors: BackgroundColors,
    val error: Throwable,
    val restartAction: () -> Unit,
  ) : Screen() {
    /**
     * Adding error.hashCode() gives two different errors for the same environment name distinct
     * ids, unless their hashes collide.
     */
    override val id: String
      get() = "GatewayErrorMoreInfo-$devEnvironmentName-${error.hashCode()}"
  }

  data object GatewayPlugins : Screen() {
    override val id: String
      get() = "GatewayPlugins"
  }

  data class GatewayProvider constructor(
    override val providerId: DevEnvironmentProviderId,
    val initialExpanded: Boolean = true,
  ) : Screen(),
    TopLevelScreen,
    RemoteScreen {
      /**
       * There is one extra buffer slot and DROP_OLDEST, so emit never suspends. A new value
       * replaces one that a slow collector has not yet taken.
       */
      val refresh = MutableSharedFlow<Boolean>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

      /**
       * The version starts at BuildNumber.ZERO until another value is set.
       */
      val pluginVersion = MutableStateFlow(BuildNumber.ZERO)

      override val id: String
        get() = "GatewayProvider-$providerId"
    }

  data class GatewayUiPage constructor(
    override val providerId: DevEnvironmentProviderId,
    val pageModel: GatewayUiPageViewModel,
  ) : Screen(), RemoteScreen {
    /**
     * The id reads the current value of the page title, so it changes when the title changes.
     */
    override val id: String
      get() = "GatewayUiPage-$providerId-${pageModel.pageWrapper.title.value}"
  }

  data class GatewayEnvironment(
    override val devEnvironmentId: DevEnvironmentId,
    internal val initialSelectedTab: GatewayEnvironmentTab = GatewayEnvironmentTab.Tools,
    private val initialHighlightedElement: HighlightTarget? = null,
  ) : Screen(),
    RemoteEnvironmentScreen,
    RemoteScreen {
      /**
       * The selected tab and the highlighted element are body state, seeded from the constructor
       * and excluded from equality.
       */
      internal val observableSelectedTab = mutableStateOf(initialSelectedTab)

      internal val observableHighlightedElement = mutableStateOf(initialHighlightedElement)

      override val id: String
        get() = "GatewayEnvironment-$devEnvironmentId"

      /**
       * The provider id is derived from the environment id, so it always matches that
       * environment's provider.
       */
      override val providerId: DevEnvironmentProviderId
        get() = devEnvironmentId.providerId
    }

  data class LicenseAgreement constructor(val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement, val toolName: String) : Screen() {
    override val id: String
      get() = "License Agreement for $toolName"
  }

  data class ProposeInstall(val toolBuild: ToolBuild) : Screen(false) {
    /**
     * The id combines the tool's application type with the build id.
     */
    override val id: String
      get() = "Install ${toolBuild.tool.applicationType} ${toolBuild.build.id}"
  }

  data class PatronusBuild(val buildId: String) : Screen() {
    /**
     * The id is computed once here from buildId, and buildId is immutable.
     */
    override val id: String = "PatronusBuild-$buildId"
  }

  data class ProposeEnterpriseConfig(val configUrl: String, val cwmConnectionAfterJoin: Boolean) : Screen(false) {
    override val id: String
      get() = "Accept configuration from $configUrl"
  }

  data class ServiceOverview(val serviceId: String) : Screen() {
    /**
     * The service id is used unchanged as the screen id.
     */
    override val id: String
      get() = serviceId
  }

  data class Subscription constructor(val subscriptionId: SubscriptionId) : Screen() {
    override val id: String = "Subscription-$subscriptionId"
  }

  data object KitchenSink : Screen() {
    override val id: String
      get() = "Kitchen Sink"
  }

  data object TestWhatsNew : Screen() {
    override val id: String
      get() = "Test whats_new.html"
  }

  data class InstalledToolMeta(override val devEnvironmentId: DevEnvironmentId?, val data: InstalledToolData) :
    Screen(),
    RemoteEnvironmentScreen {
      /**
       * The id is only the channel id, so screens for the same channel in different environments
       * share an id.
       */
      override val id: String
        get() = data.channelId.toString()
    }

  data class NewAvailableTool
  constructor(
    override val devEnvironmentId: DevEnvironmentId?,
    val toolId: ApplicationType,
    val toolName: String,
    internal val initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview,
  ) : Screen(),
    RemoteEnvironmentScreen {
      // The tab state is seeded from initialSelectedTab and, as a body property, does not affect
      // equals.
      internal val observableSelectedTab = mutableStateOf(initialSelectedTab)

      override val id: String
        get() = "Available $toolId"
    }

  data class NewToolVersions constructor(
    override val devEnvironmentId: DevEnvironmentId?,
    val toolId: ApplicationType,
    val toolName: String,
  ) : Screen(),
    RemoteEnvironmentScreen {
      override val id: String
        get() = "Versions of $toolId"
    }

  data object WhatsNewInApp : Screen() {
    override val id: String
      get() = "What's New in Toolbox App"
  }

  data class WhatsNewInAvailableTool(val distributionId: DistributionId, val toolName: String, override val devEnvironmentId: DevEnvironmentId?) :
    Screen(),
    RemoteEnvironmentScreen {
      /**
       * The id is built from the distribution's tool id and build number, so the tool name and
       * environment do not change it.
       */
      override val id: String
        get() = "What's New in available ${distributionId.toolId} ${distributionId.buildNumber}"
    }

  data class WhatsNewInCurrentApp(val nameAndVersion: String, val whatsNew: WhatsNew?) : Screen() {
    override val id: String
      get() = "What's New in $nameAndVersion"
  }

  data class WhatsNewInInstalledTool constructor(
    val toolName: String,
    val toolVersion: String,
    val toolBuildNumber: BuildNumber,
    val channelId: ChannelId,
    val displayForUpdate: Boolean,
    override val devEnvironmentId: DevEnvironmentId?,
  ) : Screen(),
    RemoteEnvironmentScreen {
      /**
       * The id ignores channelId, displayForUpdate and devEnvironmentId. It combines only the
       * name, version and build number.
       */
      override val id: String
        get() = "What's New in installed $toolName $toolVersion build $toolBuildNumber"
    }

  data class ModalAction(val message: String) : Screen(false) {
    /**
     * The message text is used as the id, so two modal actions with the same message are equal.
     */
    override val id: String
      get() = message
  }

  data object FrontendToolsCleanup : Screen() {
    override val id: String
      get() = "Frontend Tools cleanup"
  }

  data class GatewayAboutPlugin constructor(val pluginId: PluginId) : Screen() {
    override val id: String
      get() = "GatewayAvailablePlugin: $pluginId"
  }

  data class LeftoverIDEDirectories(override val devEnvironmentId: DevEnvironmentId?) : Screen(), RemoteEnvironmentScreen {
    override val id: String
      get() = "Leftover Directories"
  }

  /**
   * GatewayProvider and GatewayUiPage implement this directly, and GatewayEnvironment derives it
   * from its environment id.
   */
  sealed interface RemoteScreen {
    val providerId: DevEnvironmentProviderId
  }
}
