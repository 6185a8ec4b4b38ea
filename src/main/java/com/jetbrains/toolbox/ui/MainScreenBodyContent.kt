/*
 * Draws the main window's body for the current Screen. It picks one view per Screen subtype, feeds
 * it view models from ToolboxUi's managers, and always puts a footer below. When a screen's data
 * cannot be found, or a loaded state has nothing to show, the branch calls navigator.back()
 * instead of drawing, so the screen drops itself from the history. Several tool screens get a flow
 * from withEnvironmentManagerOrElse, which takes a lambda receiving an id and an environment view
 * manager plus a fallback lambda built on toolViewManager. Their collected state is then folded
 * into loading, back and ready branches. One composition-bound coroutine scope is shared by every
 * view model here that asks for a scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.EnvironmentViewManager.ModelState.Companion.fold
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.FrontendToolCleanup
import com.jetbrains.toolbox.ui.views.GatewayAboutPluginView
import com.jetbrains.toolbox.ui.views.GatewayErrorMoreInfo
import com.jetbrains.toolbox.ui.views.GatewayPluginsView
import com.jetbrains.toolbox.ui.views.GatewayProviderLoadingPage
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.LoadingContentsView
import com.jetbrains.toolbox.ui.views.Main
import com.jetbrains.toolbox.ui.views.MainFooter
import com.jetbrains.toolbox.ui.views.ModalAction
import com.jetbrains.toolbox.ui.views.JoinEnterpriseScreen
import com.jetbrains.toolbox.ui.views.ProposeInstall
import com.jetbrains.toolbox.ui.views.Recents
import com.jetbrains.toolbox.ui.views.ServiceOverview
import com.jetbrains.toolbox.ui.views.ThirdParty
import com.jetbrains.toolbox.ui.views.UnhandledError
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp
import com.jetbrains.toolbox.ui.views.ide.Welcome
import com.jetbrains.toolbox.ui.views.onboarding.OnboardingScreen
import com.jetbrains.toolbox.ui.views.settings.Settings
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew
import com.jetbrains.toolbox.ui.views.tools.available.Subscription
import com.jetbrains.toolbox.ui.views.tools.available.WhatsNewInAvailableTool
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNewInInstalledTool
import com.jetbrains.toolbox.ui.views.InstalledToolMeta
import com.jetbrains.toolbox.ui.views.AvailableToolMeta
import com.jetbrains.toolbox.ui.views.ToolVersions
import com.jetbrains.toolbox.ui.views.KitchenSink
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentView
import com.jetbrains.toolbox.viewmodel.gateway.GatewayEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import org.jetbrains.crystal.geometry.unit

/**
 * Recomposes whenever currentScreen, toolboxUi, isWide or navigator change, and then re-runs the
 * when below.
 */
@Composable
internal fun MainScreenBodyContent(
  currentScreen: Screen,
  toolboxUi: ToolboxUi,
  isWide: Boolean,
  navigator: Navigator
) {
  // Coroutines started in this scope are cancelled when this composable leaves composition; work
  // that must outlive the body uses toolboxUi.coroutineScope instead.
  val uiCoroutineScope = rememberCoroutineScope()
  Column {
    // weight(1f) gives this column all the height the footer leaves over, so the footer stays
    // pinned to the bottom.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // Each branch either renders one view or calls navigator.back(), in which case the branch
      // draws nothing but the footer still renders.
      when (currentScreen) {
        is Screen.TestWhatsNew -> {
          TestWhatsNew()
        }

        is Screen.WhatsNewInApp -> {
          WhatsNewInLatestApp(selfUpdateViewModel = toolboxUi.toolboxAppViewManager.selfUpdateViewModel())
        }

        is Screen.WhatsNewInCurrentApp -> {
          // A WhatsNewInCurrentApp screen without content is left at once rather than shown empty.
          if (currentScreen.whatsNew == null) {
            navigator.back()
          }
          else {
            // whatsNew is smart-cast to non-null here by the check above.
            WhatsNewInCurrentApp(currentScreen.nameAndVersion, currentScreen.whatsNew)
          }
        }

        is Screen.ThirdParty -> {
          // The view model is built inline without remember, so each recomposition of this branch
          // creates a new instance.
          ThirdParty(
            ThirdPartyLibrariesViewModel(toolboxUi.urlHandler)
          )
        }

        is Screen.Settings -> {
          // The selected tab and highlighted field are passed as observables from the screen, so
          // Settings can follow changes without a new Screen being pushed.
          Settings(
            toolboxUi.toolboxAppViewManager.settingsViewModel(uiCoroutineScope),
            selfUpdateModel = toolboxUi.toolboxAppViewManager.selfUpdateViewModel(),
            selectedTab = currentScreen.observableSelectedTab,
            highlightedField = currentScreen.observableHighlightedField,
            navigateBackOnLogin = currentScreen.navigateBackOnLogin
          )
        }

        is Screen.ServiceOverview -> {
          val serviceManager = LocalServiceManager.current
          // firstOrNull means that if several generators share the id, the first one wins; if none
          // matches, the screen goes back.
          val serviceGenerator = serviceManager.serviceGenerators.firstOrNull { it.id == currentScreen.serviceId }
          if (serviceGenerator == null) {
            navigator.back()
          }
          else {
            ServiceOverview(serviceGenerator.id)
          }
        }

        is Screen.WhatsNewInAvailableTool -> {
          // The first lambda builds the flow from the environment view manager, the second builds
          // it locally; a null result makes the elvis at the end of the fold chain navigate back.
          val model = toolboxUi.withEnvironmentManagerOrElse(
            currentScreen,
            { id, environmentViewManager -> WhatsNewAvailableFlow(currentScreen, uiCoroutineScope)(id, environmentViewManager) },
            { toolboxUi.toolViewManager.whatsNewInAvailableTool(currentScreen) }
          )?.collectAsState()
          // fold takes three lambdas: the first draws a loading view titled with the tool name,
          // the second ignores its argument and goes back, and the third renders the loaded model.
          model?.value?.fold(
            { LoadingContentsView(trl("What's New in {{appName}}", "appName" to currentScreen.toolName)) },
            { _ -> navigator.back() },
            {
              // The loaded model carries its own state flow; a null state or a state without
              // whatsNew leaves the screen.
              val viewState by it.state.collectAsState()
              if (viewState?.whatsNew == null) {
                navigator.back()
              }
              else {
                // Views below can read the environment id from this composition local instead of
                // taking it as a parameter.
                CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                  WhatsNewInAvailableTool(it)
                }
              }
            }
          ) ?: navigator.back()
        }

        is Screen.WhatsNewInInstalledTool -> {
          // Unlike the available-tool branch, the loaded model is rendered without an inner check
          // on its what's-new content.
          val model = toolboxUi.withEnvironmentManagerOrElse(
            currentScreen,
            { id, environmentViewManager -> WhatsNewInstalledFlow(currentScreen, uiCoroutineScope)(id, environmentViewManager) },
            { toolboxUi.toolViewManager.whatsNewInInstalledTool(currentScreen) }
          )?.collectAsState()
          model?.value?.fold(
            { LoadingContentsView(trl("What's New in {{appName}}", "appName" to currentScreen.toolName)) },
            { _ -> navigator.back() },
            {
              CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                WhatsNewInInstalledTool(it)
              }
            }
          ) ?: navigator.back()
        }

        is Screen.GatewayEnvironment -> {
          // No fallback lambda is passed here, so only the environment-manager path renders
          // anything for this screen.
          toolboxUi.withEnvironmentManagerOrElse(currentScreen, { _, environmentViewManager ->
            remember(environmentViewManager) {
              // remember is keyed on environmentViewManager alone, so the view model is rebuilt
              // only when a different manager arrives.
              GatewayEnvironmentViewModel(
                toolboxUi.baseAppData,
                toolboxUi.quotaViewBinder,
                environmentViewManager,
                currentScreen.devEnvironmentId,
                uiCoroutineScope
              )
            }.let {
              GatewayEnvironmentView(it, onBack = { navigator.back() })
            }
          })
        }

        is Screen.EndUserAgreement -> {
          // The callback below runs when the agreement is completed; it forces the history back to
          // the normal screen before moving on.
          val model = toolboxUi.toolboxAppViewManager.endUserAgreement()
          EndUserAgreement(model) {
            // Reset the history to the normal screen, then switch to the screen of the current global state
            navigator.navigate(toolboxUi.screenManager.toScreen(UIModalState.Normal), force = true)
            // state.value is read when the callback fires, not at composition, so the target
            // screen matches the global state at that moment.
            navigator.navigate(
              toolboxUi.screenManager.toScreen(toolboxUi.uiGlobalStateManager.state.value),
              force = true
            )
          }
        }

        is Screen.Welcome -> {
          // The welcome model is looked up by the channel id that the screen carries.
          Welcome(
            model = toolboxUi.welcomeScreenManager.getModel(channelId = currentScreen.channelId)
          )
        }

        is Screen.KitchenSink -> {
          CompositionLocalProvider(LocalSnackbarManager provides toolboxUi.snackbarManager) {
            // The dependency is resolved from the Koin global context with the type KitchenSink
            // expects, and remember keeps the first lookup.
            KitchenSink(remember { GlobalContext.get().get() }, toolboxUi.trayIconManager)
          }
        }

        is Screen.Main -> {
          // Tab changes made inside Main are reported back through navigator::changeTab.
          Main(
            isWide,
            mainTabsViewModel = toolboxUi.toolboxAppViewManager.mainTabsViewModel(navigator::changeTab),
            toolsListViewModel = toolboxUi.toolViewManager.toolsList(),
            projectListViewModel = toolboxUi.projectViewManager.localProjectList(),
            providerSelectorViewModel = toolboxUi.providerViewManager.providerSelector(uiCoroutineScope),
            selfUpdates = toolboxUi.toolboxAppViewManager.selfUpdateViewModel(),
            toolboxVersionUpdateDialogViewModel = toolboxUi.toolboxAppViewManager.toolboxVersionUpdateDialog(),
            licenseLimitDialogViewModel = toolboxUi.toolboxAppViewManager.enterpriseLicenseLimitDialog(),
          )
        }

        is Screen.Recents -> {
          // Recent projects use the app-wide coroutine scope, while the provider selector uses the
          // composition scope.
          Recents(isWide,
                  toolboxUi.projectViewManager.recentProjects(toolboxUi.coroutineScope),
                  selfUpdates = toolboxUi.toolboxAppViewManager.selfUpdateViewModel(),
                  providerSelectorViewModel = toolboxUi.providerViewManager.providerSelector(uiCoroutineScope))
        }

        is Screen.InstalledToolMeta -> {
          // remember without keys keeps the first meta view built for as long as this branch stays
          // in composition.
          val model = toolboxUi.withEnvironmentManagerOrElse(
            currentScreen,
            { _, environmentViewManager -> remember { environmentViewManager.getInstalledToolsMetaView(currentScreen.data, uiCoroutineScope) } },
            { toolboxUi.toolViewManager.installedToolMeta(currentScreen) }
          )?.collectAsState()
          // The loading title is the raw tool name, wrapped with notr rather than translated.
          model?.value?.fold(
            { LoadingContentsView(notr(currentScreen.data.toolName)) },
            { _ -> navigator.back() },
            {
              CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                InstalledToolMeta(it)
              }
            }
          ) ?: navigator.back()
        }

        is Screen.NewAvailableTool -> {
          // Same flow-or-fallback pattern as the what's-new branches, producing an available-tool
          // meta model.
          val model = toolboxUi.withEnvironmentManagerOrElse(
            currentScreen,
            { id, environmentViewManager -> AvailableToolMetaFlow(currentScreen, uiCoroutineScope)(id, environmentViewManager) },
            { toolboxUi.toolViewManager.availableToolMeta(currentScreen) }
          )?.collectAsState()
          model?.value?.fold(
            { LoadingContentsView(notr(currentScreen.toolName)) },
            { _ -> navigator.back() },
            {
              // The ready branch can deliver a null model, which is treated as nothing to show.
              if (it == null) {
                navigator.back()
                // Leaves the whole body, the footer included
                return
              }
              CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                AvailableToolMeta(it, currentScreen)
              }
            }
          ) ?: navigator.back()
        }

        is Screen.NewToolVersions -> {
          // Builds a versions model the same way, either from the environment view manager or from
          // the tool view manager.
          val model = toolboxUi.withEnvironmentManagerOrElse(
            currentScreen,
            { id, environmentViewManager -> ToolVersionsFlow(currentScreen, uiCoroutineScope)(id, environmentViewManager) },
            { toolboxUi.toolViewManager.toolVersions(currentScreen) }
          )?.collectAsState()
          model?.value?.fold(
            { LoadingContentsView(trl("{{appName}} Versions", "appName" to currentScreen.toolName)) },
            { _ -> navigator.back() },
            {
              // A null versions model is treated the same way as a null available-tool model
              // above.
              if (it == null) {
                navigator.back()
                // Leaves the whole body, the footer included
                return
              }
              CompositionLocalProvider(LocalRemoteEnvironmentId provides currentScreen.devEnvironmentId) {
                ToolVersions(model = it)
              }
            }
          ) ?: navigator.back()
        }

        is Screen.LicenseAgreement -> {
          // Pairs the agreement carried by the screen with the tool name for display.
          LicenseAgreement(
            model = toolboxUi.toolViewManager.licenseAgreement(currentScreen.licenseAgreement, currentScreen.toolName)
          )
        }

        is Screen.ProposeInstall -> {
          ProposeInstall(viewModel = toolboxUi.toolViewManager.proposeInstall(currentScreen.toolBuild))
        }

        is Screen.ProposeEnterpriseConfig -> {
          // The join view model receives the config URL, the cwmConnectionAfterJoin flag and the
          // composition scope.
          JoinEnterpriseScreen(
            viewModel = toolboxUi.toolboxAppViewManager.joinEnterprise(currentScreen.configUrl,
                                                                   currentScreen.cwmConnectionAfterJoin,
                                                                   uiCoroutineScope)
          )
        }

        is Screen.ModalAction -> {
          ModalAction(currentScreen.message)
        }

        is Screen.UnhandledError -> {
          // allowNavigation comes from the screen, and the error is shown as its full stack trace
          // text.
          UnhandledError(
            currentScreen.allowNavigation,
            currentScreen.error.stackTraceToString()
          ) {
            // Launched in the app-wide scope, so it is not cancelled by uiCoroutineScope when
            // navigating replaces this screen; it navigates without force first, then sets the
            // global state to Normal.
            toolboxUi.coroutineScope.launch {
              navigator.navigate(screen = toolboxUi.screenManager.toScreen(UIModalState.Normal))
              toolboxUi.uiGlobalStateManager.updateState { UIModalState.Normal }
            }
          }
        }

        is Screen.GatewayPlugins -> {
          GatewayPluginsView(toolboxUi.pluginViewManager.pluginsList(uiCoroutineScope))
        }

        is Screen.GatewayAboutPlugin -> {
          // A plugin id without an about-view model sends the user back.
          val aboutPluginViewModel = toolboxUi.pluginViewManager.aboutPlugin(currentScreen.pluginId)
          if (aboutPluginViewModel == null) {
            navigator.back()
          }
          else {
            GatewayAboutPluginView(aboutPluginViewModel)
          }
        }

        is Screen.GatewayProvider -> {
          // Collecting pluginVersion as state makes a version change recompose this branch and
          // change the key below.
          val pluginVersion by currentScreen.pluginVersion.collectAsState()
          toolboxUi.providerViewManager.providerStaticData(currentScreen.providerId.id).let {
            if (it == null) {
              navigator.back()
            }
            else {
              // A new plugin version restarts the provider screen
              key("${currentScreen.providerId}-$pluginVersion") {
                WithLoadingScreen(
                  {
                    GatewayProviderLoadingPage(isWide = isWide,
                                               providerName = it.name,
                                               selfUpdates = toolboxUi.toolboxAppViewManager.selfUpdateViewModel(),
                                               providerSelectorViewModel = toolboxUi.providerViewManager.providerSelector(uiCoroutineScope),
                                               backgroundColors = it.backgroundColors)
                  },
                  remember(toolboxUi, currentScreen, uiCoroutineScope, isWide) {
                    suspend {
                      toolboxUi.providerViewManager.loadProvider(currentScreen.providerId, uiCoroutineScope, isWide)
                    }
                  }
                )
              }
            }
          }
        }

        is Screen.GatewayUiPage -> {
          // Providers without static data cannot show a loading text, so the screen goes back.
          toolboxUi.providerViewManager.providerStaticData(currentScreen.providerId.id).let {
            if (it == null) {
              navigator.back()
            }
            else {
              WithLoadingScreen(
                {
                  LoadingContentsView(it.loadingText)
                },
                remember(toolboxUi, currentScreen, uiCoroutineScope) {
                  suspend {
                    toolboxUi.providerViewManager.loadUiPage(currentScreen, uiCoroutineScope)
                  }
                }
              )
            }
          }
        }

        is Screen.FrontendToolsCleanup -> {
          // Renders the cleanup view with the model the app view manager provides.
          FrontendToolCleanup(
            model = toolboxUi.toolboxAppViewManager.frontendToolsCleanup()
          )
        }

        is Screen.GatewayErrorMoreInfo -> {
          // Every argument comes straight from the screen object, with no manager lookup.
          GatewayErrorMoreInfo(
            devEnvironmentName = currentScreen.devEnvironmentName,
            error = currentScreen.error,
            backgroundColors = currentScreen.backgroundColors,
            restartAction = currentScreen.restartAction,
          )
        }

        is Screen.Onboarding -> {
          // The completion callback uses the same two forced navigations as the end-user
          // agreement: reset to normal, then go to the screen for the current global state.
          OnboardingScreen(
            toolboxUi.toolboxAppViewManager.onboarding(uiCoroutineScope) {
              navigator.apply {
                navigate(screen = toolboxUi.screenManager.toScreen(UIModalState.Normal), force = true)
                navigate(screen = toolboxUi.screenManager.toScreen(toolboxUi.uiGlobalStateManager.state.value), force = true)
              }
            }
          )
        }

        is Screen.LeftoverIDEDirectories -> {
          // The fallback wraps the local model in SingleStateFlow so both paths yield a flow;
          // there is no fold here, the value is used directly.
          val model = toolboxUi.withEnvironmentManagerOrElse(
            currentScreen,
            { _, environmentViewManager -> remember { environmentViewManager.getLeftoverIDEDirectoriesModel(uiCoroutineScope) } },
            { SingleStateFlow(toolboxUi.toolboxAppViewManager.leftoverIDEDirectories()) }
          )?.collectAsState()

          // A missing flow or a null current value both end in navigator.back().
          model?.value?.let { LeftoverIDEDirectories(model = it) } ?: navigator.back()
        }

        is Screen.Subscription -> {
          // An unknown subscription id yields null and goes back.
          val model = toolboxUi.toolViewManager.getAvailableSubscriptionViewModel(currentScreen.subscriptionId)
          if (model == null) {
            navigator.back()
          }
          else {
            Subscription(model)
          }
        }

        is Screen.RhizomeBacked -> {
          val rendererHelper = LocalEntityRendererHelper.current
          // Renderers are looked up by the screen id; an id with no renderer leaves the screen.
          val perTypeRenderers = rendererHelper.getOrNull(id = currentScreen.id)
          if (perTypeRenderers == null) {
            navigator.back()
          }
          else {
            perTypeRenderers.render()
          }
        }

        is Screen.PatronusBuild -> {
          // Uses get with a fixed key instead of getOrNull, so this branch has no back fallback,
          // and the whole screen is passed to render.
          LocalEntityRendererHelper.current.get("patronus-build").render(currentScreen)
        }
      }
    }

    // Padded on start, end and bottom by one unit each, with no top padding, so it sits directly
    // under the body column.
    MainFooter(modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit))
  }
}
