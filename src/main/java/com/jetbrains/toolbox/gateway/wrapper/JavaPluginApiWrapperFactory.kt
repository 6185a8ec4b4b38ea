/*
 * Builds the host-side DevEnvironmentProvider for one plugin's RemoteDevExtension: it sets up a
 * per-plugin coroutine scope and service locator, then asks the extension for its provider
 * instance. If that instance already is a DevEnvironmentProvider it is returned unchanged.
 * Otherwise a coroutine collects the plugin's environment list and turns each
 * RemoteProviderEnvironment into a JavaPluginApiEnvironmentWrapper. Wrappers are reused by
 * environment id, and those whose id disappears are closed. The resulting list and a loading flag
 * reach JavaPluginApiEnvironmentProviderWrapper through two StateFlows, and failures during
 * creation yield null instead of a provider.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentActionProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.ExtensionJson
import com.jetbrains.toolbox.gateway.PluginDataDirectoryProvider
import com.jetbrains.toolbox.gateway.PluginSecretStoreProvider
import com.jetbrains.toolbox.gateway.PluginServiceLocator
import com.jetbrains.toolbox.gateway.PluginsSettingsProvider
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.logPrefixContext
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Holds the host services shared by all plugins; each wrap call passes them into the per-plugin
 * objects it builds.
 */
class JavaPluginApiWrapperFactory(
    private val remoteToolboxClientFactory: RemoteToolboxClientFactory,
    private val pluginsSettingsProvider: PluginsSettingsProvider,
    private val rawInterfacesFactory: RawInterfacesFactory,
    private val pluginSecretStoreProvider: PluginSecretStoreProvider,
    private val pluginDataDirectoryProvider: PluginDataDirectoryProvider,
    private val windowManager: WindowManager,
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
    private val remoteProjectListUpdateListeners: List<RemoteProjectListUpdateListener>,
    private val sshPasswordStore: SshPasswordStore,
    private val sshConnectionService: SshConnectionService,
    private val actionProviders: List<DevEnvironmentActionProvider>,
    private val globalCoroutineScope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val clientHandleManager: JBClientConnectionHandleManager,
    private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val dialogService: DialogService,
    private val sshDiagnosticInfoCollectorFactory: SshDiagnosticInfoCollectorFactory
) {
    /**
     * Returns null when the extension throws, returns null, or when building the wrapper throws;
     * cancellation during plugin creation is rethrown instead.
     */
    fun wrap(
        pluginId: String,
        extension: RemoteDevExtension,
        extensionJson: ExtensionJson,
        pluginClassLoader: ClassLoader,
    ): DevEnvironmentProvider? {
        val id = DevEnvironmentProviderId(pluginId)
        // Empty until the first environment list arrives; loadingFlow tells the two apart.
        val wrapperList = MutableStateFlow<List<JavaPluginApiEnvironmentWrapper>>(emptyList())
        // Starts true so consumers see loading until the first Value state arrives; every later
        // Loading state sets it back to true.
        val loadingFlow = MutableStateFlow(true)
        // Keyed by environment id, so an id that appears again in a later list reuses its existing
        // wrapper object instead of getting a new one.
        val existingEnvironmentMap = ConcurrentHashMap<String, JavaPluginApiEnvironmentWrapper>()
        // Assigned below, before the environment collector can run
        lateinit var toolboxServiceLocator: PluginServiceLocator
        // Logs uncaught failures of coroutines in the plugin scope; with the SupervisorJob below,
        // one failing child does not cancel its siblings or the scope itself.
        val exceptionHandler = CoroutineExceptionHandler { context, e ->
            Logger.error(e, "Exception in plugin wrapper for $pluginId in $context")
        }
        // The scope's job is a child of the global scope's job, so cancelling the global scope
        // cancels every coroutine of this plugin. The coroutine name and the log prefix tag
        // coroutines and log lines with the plugin id.
        val pluginScope =
            CoroutineScope(
                SupervisorJob(globalCoroutineScope.coroutineContext.job) + exceptionHandler + CoroutineName("Plugin $pluginId") + logPrefixContext(
                    "Plugin $pluginId"
                )
            )
        // A single aggregator is shared by the service locator and every environment wrapper of
        // this plugin.
        val progressAggregator: ClientProgressAggregator = ClientProgressAggregator()


        // Handles each emission of the plugin's environments flow. It runs under collectLatest, so
        // a new emission cancels a call that is still running.
        val onEnvironmentList: suspend (LoadableState<out List<RemoteProviderEnvironment>>) -> Unit =
            { loadable ->
                when (loadable) {
                    is LoadableState.Loading -> loadingFlow.value = true
                    is LoadableState.Value -> {
                        // Keeps the plugin's order. For an id seen before, getOrPut returns the
                        // stored wrapper, so the new RemoteProviderEnvironment object for that id
                        // is not passed in. If one list holds the same id twice, the same wrapper
                        // appears twice.
                        wrapperList.value = loadable.value.map { remoteEnvironment ->
                            existingEnvironmentMap.getOrPut(remoteEnvironment.id) {

                                // Each environment gets its own SupervisorJob under the plugin
                                // job, so it can be cancelled alone but still ends with the plugin
                                // scope. Services are looked up only when an id is first seen,
                                // which relies on toolboxServiceLocator already being assigned.
                                JavaPluginApiEnvironmentWrapper(
                                    pluginId = pluginId,
                                    environmentScope = CoroutineScope(pluginScope.coroutineContext + SupervisorJob(pluginScope.coroutineContext.job)),
                                    remoteEnvironment = remoteEnvironment,
                                    environmentConnectionFactory = EnvironmentConnectionFactoryImpl(
                                        deployProcess = toolboxServiceLocator.getService(
                                            DeployProcess::class.java
                                        ),
                                        sshConnectionService = sshConnectionService,
                                        clientFactory = remoteToolboxClientFactory,
                                        rawInterfacesFactory = rawInterfacesFactory,
                                        statisticsManager = statisticsManager
                                    ),
                                    providerId = id.id,
                                    remoteProjectListUpdateListeners = remoteProjectListUpdateListeners,
                                    pluginSettingsStore = toolboxServiceLocator.getService(PluginSettingsStore::class.java),
                                    sshPasswordStore = sshPasswordStore,
                                    statisticsManager = statisticsManager,
                                    clientHandleManager = clientHandleManager,
                                    clientProgressAggregator = progressAggregator,
                                    clientConnectionTracker = clientConnectionTracker,
                                    dialogService = dialogService,
                                    toolToConnectionAssociationManager = toolToConnectionAssociationManager,
                                    actionProviders = actionProviders,
                                    sshDiagnosticInfoCollectorFactory = sshDiagnosticInfoCollectorFactory
                                )
                            }
                        }
                        // Example: previous ids {a, b}, new list [b, c]. Here names is {b, c}, the
                        // map has just gained c, and the removeIf below closes and drops a.
                        val names = loadable.value.map { it.id }.toSet()
                        // Closing inside the predicate ties close to removal, so each evicted
                        // wrapper is closed once, when it leaves the map. This runs after the new
                        // list is published, so evicted wrappers are already out of wrapperList
                        // when they close.
                        existingEnvironmentMap.entries.removeIf { (id, env) ->
                            (id !in names).also { evict ->
                                if (evict) env.close()
                            }
                        }
                        // Cleared only after both the published list and the map reflect the new
                        // emission.
                        loadingFlow.value = false
                    }
                }
            }
        // Created before the extension is instantiated, because the plugin receives it as its
        // service locator; the lambda above reads it through the lateinit variable.
        toolboxServiceLocator = PluginServiceLocator(
            pluginId,
            pluginScope,
            pluginsSettingsProvider.forPlugin(PluginId(pluginId)),
            pluginSecretStoreProvider.forPlugin(PluginId(pluginId)),
            pluginSecretStoreProvider.forPluginSuspending(PluginId(pluginId)),
            pluginDataDirectoryProvider.forPlugin(pluginId),
            progressAggregator,
            remoteLogCollector,
            pluginClassLoader
        )
        // The elvis returns null both when an exception was caught and when the extension itself
        // returns null.
        val remoteProvider = try {
            extension.createRemoteProviderPluginInstance(toolboxServiceLocator)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed and logged as a plugin load
            // error.
            throw e
        } catch (e: Throwable) {
            Logger.error(e, "Can't load a plugin")
            null
        } ?: return null

        // An instance that already implements DevEnvironmentProvider is returned as is, without
        // the environment collector or the wrapper list.
        return when (remoteProvider) {
            is DevEnvironmentProvider -> remoteProvider
            else -> {
                try {
                    // Launched in the plugin scope, so collection stops when that scope is
                    // cancelled, and its failures go to the exception handler.
                    pluginScope.launch {
                        remoteProvider.environments.collectLatest(onEnvironmentList)
                    }

                    // The same wrapperList and loadingFlow that onEnvironmentList updates are
                    // handed over, so the provider sees each update as it is published.
                    JavaPluginApiEnvironmentProviderWrapper(
                        id = DevEnvironmentProviderId(pluginId),
                        pluginCoroutineScope = pluginScope,
                        pluginInstance = remoteProvider,
                        extensionJson = extensionJson,
                        environments = wrapperList,
                        isLoading = loadingFlow,
                        environmentHintServiceImpl = toolboxServiceLocator.getService(EnvironmentHintServiceImpl::class.java),
                        providerVisibilityManager = ProviderVisibilityManagerImpl(
                            remoteProvider,
                            windowManager,
                            pluginScope
                        )
                    )
                } catch (e: Throwable) {
                    Logger.error(e, "Failed to instantiate plugin")
                    // Cancels the collector launched above and any other child coroutines, since
                    // no provider will own this scope.
                    pluginScope.cancel()
                    null
                }
            }
        }
    }
}
