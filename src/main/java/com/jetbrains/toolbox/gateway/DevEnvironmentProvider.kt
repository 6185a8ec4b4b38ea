package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.platform.image.ImageResource
import java.io.Closeable
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Describe the way of retrieving environments based on implementation.
 *
 */
interface DevEnvironmentProvider : Closeable {

    /**
     * The id of the environment provider
     *
     */
    val id: DevEnvironmentProviderId

    /**
     * The user facing name of the environment provider
     */
    val name: String

    /**
     * True if creating new environments is supported.
     */
    val canCreateNewEnvironments: Boolean

    /**
     * True if the provider exposes a single environment.
     */
    val isSingleEnvironment: Boolean

    /**
     * The icon of the environment used in the main UI, null by default
     */
    val icon: ImageResource?
        get() = null

    /**
     * The background colors of the environments.
     */
    val backgroundColors: BackgroundColors

    /**
     * The colors of the environment island.
     */
    val islandColors: ThemeColor

    /**
     * List of the environments exposed by a given provider
     */
    val environments: StateFlow<List<DevEnvironment>>

    /**
     * List of hints to be shown to the users.
     */
    val environmentHints: StateFlow<List<EnvironmentHint>>

    /**
     * True if the environments list is loading
     */
    val isLoading: StateFlow<Boolean>

    /**
     * Icon to be shown in case that no environments are available.
     */
    val noEnvironmentsIcon: ImageResource?
        get() = null

    /**
     * Description of what environments can show up in this provider.
     */
    val noEnvironmentsDescription: String?
        get() = null

    /**
     * Text to be used for the loading description.
     */
    val loadingEnvironmentsDescription: LocalizableString?
        get() = null

    /**
     * The coroutine scope which can be used to start coroutines of the provider
     */
    val coroutineScope: CoroutineScope

    /**
     * Retrieve the page to be shown as a new environment page. If not implemented an error is thrown.
     */
    fun newEnvironmentPage(): UiPage {
        // Throws IllegalStateException unless an implementation overrides it.
        error("No UI for new environment available")
    }

    /**
     * Return the page to override all pages.
     */
    fun overridePage(): UiPage? = null

    /**
     * List of actions added for the provider
     */
    val extraActions: StateFlow<List<ActionDescription>>

    /**
     * Retrieve the account field for the provider. Returns null if no account is available.
     */
    fun accountDropDown(): AccountDropdownField? = null

    /**
     * Passes a URI to the provider.
     * @param uri The URI to handle.
     */
    suspend fun handleUri(uri: URI)

    /**
     * Has no default body, so every provider must implement it, even one that ignores the value.
     */
    fun setVisible(visible: Boolean)

    /** The collector of diagnostic information for this [DevEnvironmentProvider], or null **/
    val diagnosticInfoCollector: DiagnosticInfoCollector?

}
