/*
 * Gives one plugin its own dependency container: a private Koin application with a single module
 * that mixes plugin-specific services, constructor values and services re-exposed from the
 * application-wide Koin. getService and tryGetService only see types declared or bound in this
 * module. Most services share one CoroutineScope, which is a supervised child of the plugin scope
 * and logs uncaught failures through handlePluginException. getAuthManager works outside the
 * container and builds a new keychain-backed auth stack on each call.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSecretStoreSuspending
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.connection.RemoteToolsHelper
import com.jetbrains.toolbox.api.remoteDev.connection.ToolboxProxySettings
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.gateway.auth.PluginAccountProviderImpl
import com.jetbrains.toolbox.gateway.auth.PluginAuthManagerImpl
import com.jetbrains.toolbox.gateway.auth.PluginTokenRefresher
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintService
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintServiceImpl
import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.EnvironmentUiPageManagerImpl
import com.jetbrains.toolbox.gateway.impl.LogCollectorImpl
import com.jetbrains.toolbox.gateway.impl.ToolPathRegisterServiceImpl
import com.jetbrains.toolbox.gateway.impl.ToolboxUiImpl
import com.jetbrains.toolbox.gateway.localization.LocalizableStringFactoryImpl
import com.jetbrains.toolbox.gateway.localization.PluginI18nManagerImpl
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.pluginImpl.ClientHelperImpl
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.pluginImpl.RemoteToolsHelperImpl
import com.jetbrains.toolbox.gateway.pluginImpl.ToolboxProxySettingsImpl
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigProviderImpl
import com.jetbrains.toolbox.gateway.ssh.configImport.openssh.OpenSshImportedConfigsProviderImpl
import com.jetbrains.toolbox.gateway.ssh.validation.SshConnectionValidatorImpl
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.currentMdcContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

private const val STACKTRACE_DEPTH = 2

class PluginServiceLocator(
  internal val pluginId: String,
  private val pluginScope: CoroutineScope,
  private val pluginSettingsStore: PluginSettingsStore,
  private val pluginSecretStore: PluginSecretStore,
  private val pluginSecretStoreSuspending: PluginSecretStoreSuspending,
  private val pluginDataDirectory: Path,
  private val clientProgressAggregator: ClientProgressAggregator,
  private val remoteLogCollector: RemoteDevLogArchiveCollector,
  private val pluginClassLoader: ClassLoader,
) : ServiceLocator, KoinComponent {
  /**
   * Building the module only registers definitions. Each lambda runs when its type is first
   * resolved, or on every resolution for a factory, which is why the lambdas can use appKoin
   * although that property is declared further down.
   */
  private val myKoinModule: Module = module {
    single<PluginId> { PluginId(pluginId) }
    single<DevEnvironmentProviderId> { DevEnvironmentProviderId(pluginId) }

    // Its SupervisorJob is a child of the plugin scope's Job, so cancelling the plugin scope
    // cancels it, while one failing child cancels neither its siblings nor the plugin scope; if
    // the plugin scope has no Job, the supervisor has no parent.
    single<CoroutineScope> {
      // A plugin scope named "X" gives the name "Service locator for X"; with no name nothing is
      // added, and the plugin scope's MDC logging context is carried over.
      CoroutineScope(
        SupervisorJob(pluginScope.coroutineContext[Job]) +
          CoroutineExceptionHandler { context, throwable -> handlePluginException(context, throwable) } +
          (pluginScope.coroutineContext[CoroutineName]?.let { pluginServiceLocatorName -> CoroutineName("Service locator for ${pluginServiceLocatorName.name}") }
           ?: EmptyCoroutineContext) + pluginScope.coroutineContext.currentMdcContext())
    }
    // Registered so that getAuthManager and the SSH config providers resolve these system
    // implementations through the container.
    single<Clock> { Clock.System }
    single<FileSystem> { FileSystem.SYSTEM }

    // A factory, so every resolution asks the application Koin again instead of keeping one
    // instance here.
    factory<DownloadManager> { appKoin.get<DownloadManager>() }

    single<ClientHelper> {
      ClientHelperImpl(
        providerId = get<DevEnvironmentProviderId>().id,
        toolCounterpartManager = appKoin.get<ToolCounterpartManager>(),
        toolStateManager = appKoin.get<ToolStateManager>(),
        ideConnectionRequestHandler = appKoin.get<IdeConnectionRequestHandler>(),
        clientProgressAggregator = clientProgressAggregator,
        coroutineScope = get(),
      )
    }

    single<PluginSettingsStore> { pluginSettingsStore }

    single<PluginSecretStore> { pluginSecretStore }

    single<PluginSecretStoreSuspending> { pluginSecretStoreSuspending }

    single<RemoteDevLogArchiveCollector> { remoteLogCollector }

    single<LogCollector> {
      LogCollectorImpl(
        DevEnvironmentProviderId(pluginId),
        remoteLogCollector,
        coroutineScope = get()
      )
    }

    single<EnvironmentUiPageManager> {
      EnvironmentUiPageManagerImpl(
        pluginId = get<PluginId>().id,
        uiGlobalState = appKoin.get<UIGlobalState>(),
        devEnvironmentManager = appKoin.get<DevEnvironmentManager>(),
        scope = get(),
      )
    }

    single<ToolboxUi> {
      ToolboxUiImpl(
        pluginId = get<PluginId>(),
        uiGlobalState = appKoin.get<UIGlobalState>(),
        windowManager = appKoin.get<WindowManager>(),
        dialogsHandler = appKoin.get<GatewayDialogHandlerImpl>(),
        snackbarManager = appKoin.get<SnackbarManager>(),
        scope = get(),
        i18n = appKoin.get<I18n>(),
      )
    }

    // Re-exposed application services are fetched from appKoin on first lookup and then cached as
    // this container's singleton.
    single<LocalDesktopManager> { appKoin.get<LocalDesktopManager>() }
    // Fully qualified so it does not clash with the tinylog Logger used by handlePluginException.
    single<com.jetbrains.toolbox.api.core.diagnostics.Logger> { LoggerImpl() }
    single<SshConnectionValidator> {
      SshConnectionValidatorImpl(
        get<DevEnvironmentProviderId>().id,
        appKoin.get<SshConnectionService>(),
      )
    }
    // Keyed by the implementation type only; each resolution needs a String config path parameter
    // and creates a new provider on the shared FileSystem.
    factory { params ->
      OpenSshImportedConfigsProviderImpl(params.get<String>(), get<FileSystem>())
    }
    // The factory call passes its path through parametersOf to the definition above, so two calls
    // with the same path give two distinct providers.
    single<OpenSshImportedConfigsProviderFactory> {
      OpenSshImportedConfigsProviderFactory { configPath ->
        get<OpenSshImportedConfigsProviderImpl> {
          parametersOf(configPath)
        }
      }
    }
    single<DeployProcess> { DeployProcess(get<SshToolboxAgentDeployer>(), get()) }
    single<SshToolboxAgentDeployer> {
      SshToolboxAgentDeployer(
        fileSystem = get<FileSystem>(),
        agentDistributionProvider = appKoin.get<AgentDistributionProvider>(),
        downloadManager = appKoin.get<DownloadManager>(),
      )
    }
    // Registered under the implementation type only, so plugins reach it through
    // LocalizableStringFactory; it gets pluginScope itself rather than the shared child scope.
    single<PluginI18nManagerImpl> {
      PluginI18nManagerImpl(
        settingsManager = appKoin.get<SettingsManager>(),
        coroutineScope = pluginScope,
        pluginClassLoader = pluginClassLoader,
      )
    }
    single<LocalizableStringFactory> { LocalizableStringFactoryImpl(get<PluginI18nManagerImpl>()) }
    single<ToolboxProxySettings> {
      ToolboxProxySettingsImpl(
        appKoin.get<SettingsManager>(),
        appKoin.get<DownloadManager>(),
        get(),
      )
    }
    single<EnvironmentStateColorPalette> { appKoin.get<EnvironmentStateColorPalette>() }
    // binds registers the one instance under both the interface and the implementation type, so
    // either lookup returns the same object.
    single<EnvironmentHintServiceImpl> {
      EnvironmentHintServiceImpl()
    }.binds(arrayOf(EnvironmentHintService::class, EnvironmentHintServiceImpl::class))
    // bind adds ImportedSshConfigProvider as a second lookup type for the same singleton.
    single<IntellijSshConfigProviderImpl> {
      IntellijSshConfigProviderImpl(appKoin.get<IntellijSshConfigManager>())
    }.bind(ImportedSshConfigProvider::class)

    // This service takes its coroutine scope from the application Koin, not from the plugin's
    // scopes.
    single<ToolPathRegisterServiceImpl> {
      ToolPathRegisterServiceImpl(
        devEnvironmentProviderId = get<DevEnvironmentProviderId>().id,
        devEnvironmentManager = appKoin.get<DevEnvironmentManager>(),
        coroutineScope = appKoin.get<CoroutineScope>()
      )
    }.bind(ToolPathRegisterService::class)

    single<DialogServiceImpl> {
      DialogServiceImpl(
        appKoin.get<DialogManager>(),
        get(),
        appKoin.get<I18nManager>()
      )
    }.bind(DialogService::class)

    // Gets pluginScope directly, like PluginI18nManagerImpl.
    single<RemoteToolsHelperImpl> {
      RemoteToolsHelperImpl(
        providerId = get<DevEnvironmentProviderId>().id,
        devEnvironmentManager = appKoin.get<DevEnvironmentManager>(),
        toolHintParser = appKoin.get<ToolHintParser>(),
        pluginScope = pluginScope,
      )
    }.bind(RemoteToolsHelper::class)

    // Without these re-exports, tryGetService would return null for these application types.
    single<CustomLaunchService> { appKoin.get<CustomLaunchService>() }
    single<UiComponents> { appKoin.get<UiComponents>() }
    single<AgentDistributionProvider> { appKoin.get<AgentDistributionProvider>() }
  }

  /**
   * Application-level Koin that provides the shared services.
   */
  private val appKoin: Koin by lazy {
    // KoinComponent.getKoin resolves the default global context, which must already be started by
    // the time a definition that uses appKoin is first resolved.
    getKoin()
  }

  /**
   * A standalone Koin application holding only myKoinModule; lookups in it never fall back to
   * appKoin.
   */
  private val myKoin = koinApplication {
    modules(myKoinModule)
  }

  /**
   * A type that is not registered becomes an IllegalArgumentException naming the class and the
   * plugin.
   */
  override fun <T : Any> getService(serviceClass: Class<T>): T =
    tryGetService(serviceClass) ?: throw IllegalArgumentException("Service ${serviceClass.name} is not available to plugin $pluginId")

  /**
   * Only logs the failure with the plugin id and coroutine context, and rethrows nothing; both the
   * shared scope's handler and PluginExceptionHandler call it.
   */
  internal fun handlePluginException(coroutineContext: CoroutineContext, exception: Throwable) {
    Logger.error(exception, "Exception from plugin $pluginId in $coroutineContext")
  }

  /**
   * Matches the registered or bound Kotlin class, so ToolPathRegisterService resolves through its
   * bind, while a type that exists only in the application Koin gives null.
   */
  fun <T : Any> tryGetService(clazz: Class<T>): T? {
    return myKoin.koin.getOrNull(clazz.kotlin)
  }

  override fun <A : Account, LoginConfiguration : Any> getAuthManager(
    accountClass: Class<A>,
    displayName: String,
    pluginAuthInterface: PluginAuthInterface<A, LoginConfiguration>
  ): PluginAuthManager<A, LoginConfiguration> {
    // For plugin id "p" this is "p/auth". It is the account provider's URL prefix and is also
    // appended to the gateway scheme to form the redirect URL.
    val redirectUrlPath = "$pluginId/auth"
    // The application's BasicDownloadManager, a separate binding from the DownloadManager the
    // module re-exports.
    val downloadManager = appKoin.get<BasicDownloadManager>()
    val clock = getService(Clock::class.java)

    // Tokens live in the application Keychain with the plugin id as service id. The caching layer
    // does not refresh on the first get. The keychain layer's refresher asks the plugin's auth
    // interface for a refresh configuration for each account.
    val cachingAuthManager = CachingAuthManager<PluginAccountWrapper<A>, PluginSecureToken>(
      origin = KeychainAuthManager(
        serviceId = pluginId,
        keychain = appKoin.get<Keychain>(),
        tokenRefresher = PluginTokenRefresher(
          displayName,
          downloadManager,
          clock,
        ) { account ->
          pluginAuthInterface.createRefreshConfig(account)
        },
        tokenSerializer = PluginSecureToken.serializer(),
        clock = clock,
      ), refreshOnFirstGet = false, coroutineScope = pluginScope
    )

    val accountProvider = PluginAccountProviderImpl(
      id = pluginId,
      displayName = displayName,
      urlPrefix = redirectUrlPath,
      downloadManager = downloadManager,
      clock = clock,
      clientProvider = appKoin.get<ClientProvider>(),
      coroutineScope = pluginScope,
      redirectUrl = "jetbrains://gateway/$redirectUrlPath",
      authManager = cachingAuthManager,
      pluginAuthInterface = pluginAuthInterface
    )

    val configurationSerializer =
      AuthManagerConfigurationSerializer(
        pluginId = pluginId,
        pluginAuthInterface = pluginAuthInterface
      )

    // Nothing here is stored in the container, and accounts are kept in accounts.json under the
    // plugin data directory, so two calls for one plugin give two managers over the same file.
    return PluginAuthManagerImpl(
      accountProvider = accountProvider,
      clazz = accountClass,
      accountsPath = pluginDataDirectory.resolve("accounts.json"),
      fileSystem = FileSystem.SYSTEM,
      accountSerializer = configurationSerializer,
      downloadManager = downloadManager,
      coroutineScope = pluginScope
    )
  }
}
