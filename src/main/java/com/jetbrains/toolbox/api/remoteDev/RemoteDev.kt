package com.jetbrains.toolbox.api.remoteDev

import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.platform.image.ImageResource
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/** The entry point of a remote-development plugin: it creates the plugin's provider. */
interface RemoteDevExtension {
    fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider
}

/** A source of remote environments (SSH hosts, cloud machines, …). */
interface RemoteProvider : RemoteProviderBase {
    val name: String
    val environments: StateFlow<LoadableState<List<RemoteProviderEnvironment>>>
    val canCreateNewEnvironments: Boolean
    val isSingleEnvironment: Boolean
    val noEnvironmentsDescription: String? get() = null
    val loadingEnvironmentsDescription: LocalizableString? get() = null
    val noEnvironmentsIconResource: ImageResource? get() = null

    @Deprecated("Use iconResource")
    val svgIcon: SvgIcon? get() = null

    @Deprecated("Use noEnvironmentsIconResource")
    val noEnvironmentsSvgIcon: SvgIcon? get() = null
    val additionalPluginActions: StateFlow<List<ActionDescription>>
    val diagnosticInfoCollector: DiagnosticInfoCollector? get() = null

    suspend fun handleUri(uri: URI)
    fun setVisible(visibilityState: ProviderVisibilityState)
    fun close()
}

/** The usual base of a provider; [id] is also its name. */
abstract class AbstractRemoteProvider(val id: String) : RemoteProvider {
    override val name: String get() = id
    override val additionalPluginActions: StateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())

    /** Handles a `jetbrains://gateway/<provider>/…` link. */
    open suspend fun handleCustomUri(uri: URI) {}

    override suspend fun handleUri(uri: URI) = handleCustomUri(uri)

    /** Reloads the environments. */
    open fun refresh() {}
}

/** One remote environment of a provider. */
abstract class RemoteProviderEnvironment(val id: String) {
    open var name: String = ""
    open val nameFlow: StateFlow<String> = MutableStateFlow(id)
    open val secondaryInformation: String? = null
    abstract val state: StateFlow<RemoteEnvironmentState>
    abstract val description: StateFlow<EnvironmentDescription?>
    abstract val actionsList: StateFlow<List<ActionDescription>>

    /** Emits true when the environment asks to be connected, false to be disconnected. */
    open val connectionRequest: MutableSharedFlow<Boolean> = MutableSharedFlow(1)
    open val additionalEnvironmentInformation: Map<LocalizableString, String> = emptyMap()
    open val beforeConnectionHooks: List<BeforeConnectionHook> = emptyList()
    open val afterDisconnectHooks: List<AfterDisconnectHook> = emptyList()
    open val supportedFeatures: Set<RemoteEnvironmentAbility> = emptySet()

    /** The delete action, or null when the environment can't be deleted now. */
    open val deleteActionFlow: StateFlow<(() -> Unit)?> = MutableStateFlow(null)
    open val deleteEnvironmentConfirmationParams: DeleteEnvironmentConfirmationParams? = null
    open val pageTabs: List<TabDefinition> = listOf(TabDefinition.projectsTab())

    /** Null shows every settings section. */
    open val availableSettingsSections: Set<SettingsSection>? = null
    open val environmentIssueFlow: Flow<EnvironmentIssue?> = emptyFlow()
    open val diagnosticInfoCollector: DiagnosticInfoCollector? = null

    abstract suspend fun getContentsView(): EnvironmentContentsView
    abstract fun setVisible(visibilityState: EnvironmentVisibilityState)

    /** Called when the user deleted the environment. */
    open fun onDelete() {}
}

data class ProviderVisibilityState(val applicationVisible: Boolean, val providerVisible: Boolean)

data class EnvironmentVisibilityState(val statusVisible: Boolean, val contentsVisible: Boolean, val isBackendConnected: Boolean)

enum class RemoteEnvironmentAbility { CAN_RENAME, ALWAYS_CONNECTED }

enum class SettingsSection { TOOLS, PROXY, ADVANCED, ABOUT_ENVIRONMENT }

/** A tab of the environment's page. */
data class TabDefinition(val id: String) {
    companion object {
        fun projectsTab(): TabDefinition = TabDefinition("projects")
    }
}

/** The texts of the dialog that confirms deleting an environment. */
interface DeleteEnvironmentConfirmationParams {
    val title: LocalizableString
    val message: LocalizableString
    val confirmButtonText: LocalizableString
    val cancelButtonText: LocalizableString
}

/** Thrown by a [BeforeConnectionHook] to cancel the connection; its message is shown. */
open class ConnectionCancelledException(message: String? = null) : Exception(message)

fun interface BeforeConnectionHook {
    fun beforeConnection()
}

/** Runs after the application disconnected from the environment; override either form. */
interface AfterDisconnectHook {
    fun afterDisconnect() {}

    /** [isManual] tells whether the user disconnected. */
    fun afterDisconnect(isManual: Boolean) = afterDisconnect()
}
