/*
 * Adapts a plugin's RemoteProvider to the DevEnvironmentProvider interface, so the host reads a
 * plugin-backed provider through the same members as any other. Name, creation flags and icons are
 * copied once at construction, while descriptions, actions, diagnostics and colors are read
 * through getters on each access. The environment list and loading state arrive as
 * MutableStateFlows from the caller, and hints come from the hint service's state. URI handling
 * runs in the plugin's own coroutine context, and close cancels that scope before closing the
 * plugin.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.ThemeColor
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.compatibility.toImageDataResource
import com.jetbrains.toolbox.platform.image.ImageResource

import java.net.URI

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class JavaPluginApiEnvironmentProviderWrapper(
  override val id: DevEnvironmentProviderId,
  private val pluginCoroutineScope: CoroutineScope,
  private val pluginInstance: RemoteProvider,
  private val extensionJson: ExtensionJson,
  override val environments: MutableStateFlow<List<JavaPluginApiEnvironmentWrapper>>,
  override val isLoading: MutableStateFlow<Boolean>,
  environmentHintServiceImpl: EnvironmentHintServiceImpl,
  private val providerVisibilityManager: ProviderVisibilityManager,
) : DevEnvironmentProvider {

  override val name: String = pluginInstance.name
  override val canCreateNewEnvironments: Boolean = pluginInstance.canCreateNewEnvironments
  override val isSingleEnvironment: Boolean = pluginInstance.isSingleEnvironment
  /**
   * Prefers the plugin's ready image resource; only when that is null is the SVG icon converted,
   * and a null SVG leaves the icon null.
   */
  override val icon: ImageResource? = pluginInstance.iconResource
                                   ?: pluginInstance.svgIcon?.toImageDataResource()
  override val noEnvironmentsIcon: ImageResource? = pluginInstance.noEnvironmentsIconResource
                                                 ?: pluginInstance.noEnvironmentsSvgIcon?.toImageDataResource()
  override val environmentHints: StateFlow<List<EnvironmentHint>> =
    environmentHintServiceImpl.hintsState

  /**
   * This is the same scope object as pluginCoroutineScope, so cancelling it in close also stops
   * work the host launched through this property.
   */
  override val coroutineScope = pluginCoroutineScope
  override val noEnvironmentsDescription: String?
    get() = pluginInstance.noEnvironmentsDescription
  override val loadingEnvironmentsDescription: LocalizableString?
    get() = pluginInstance.loadingEnvironmentsDescription
  override val backgroundColors: BackgroundColors
    get() = extensionJson.meta.backgroundColors
  override val islandColors: ThemeColor
    get() = extensionJson.meta.islandColors

  /**
   * Falls back to a page titled with the localized "Empty page" string when the plugin supplies
   * none, so the result is never null.
   */
  override fun newEnvironmentPage(): UiPage = pluginInstance.newEnvironmentUiPage ?: UiPage(trl("Empty page"))
  override fun overridePage(): UiPage? = pluginInstance.overrideUiPage
  /**
   * withContext with the scope's context runs the plugin's handler under that scope's Job and
   * dispatcher; after close has cancelled the scope, the call throws CancellationException instead
   * of running the handler.
   */
  override suspend fun handleUri(uri: URI) = withContext(pluginCoroutineScope.coroutineContext) {
    pluginInstance.handleUri(uri)
  }

  override val extraActions: StateFlow<List<ActionDescription>>
    get() = pluginInstance.additionalPluginActions
  override val diagnosticInfoCollector: DiagnosticInfoCollector?
    get() = pluginInstance.diagnosticInfoCollector

  override fun accountDropDown(): AccountDropdownField? = pluginInstance.accountDropDown
  override fun setVisible(visible: Boolean) = providerVisibilityManager.setVisible(visible)

  override fun close() {
    // Cancellation is requested before pluginInstance.close runs, but it is cooperative and this
    // call does not wait for the coroutines to finish.
    pluginCoroutineScope.cancel("Plugin ${id} is being disposed")
    pluginInstance.close()
  }
}
