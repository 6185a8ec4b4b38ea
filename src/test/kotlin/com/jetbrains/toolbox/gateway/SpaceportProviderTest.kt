/*
 * Runs the spaceport provider end to end against an HTTP server started by ServiceStandIns. Koin
 * holds a real keychain, OAuth client provider and dialog handler, and reflection fakes for every
 * other service. The first test signs in through the provider's auth manager and follows the login
 * URL without redirects to get the link back. It then passes that link to handleUri, waits for the
 * provider page, lists the environments and deletes one. Koin is started globally, so stopKoin has
 * to run in the finally block.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.keychain.FileKeychainBackend
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.gateway.spaceport.CodeCanvasErrorManager
import com.jetbrains.toolbox.gateway.spaceport.CodeCanvasSettings
import com.jetbrains.toolbox.gateway.spaceport.SpaceportActions
import com.jetbrains.toolbox.gateway.spaceport.SpaceportNewEnvPage
import com.jetbrains.toolbox.gateway.spaceport.SpaceportProvider
import com.jetbrains.toolbox.gateway.spaceport.SpaceportRemoteDevExtension
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.lang.reflect.Proxy
import java.net.URI
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import com.jetbrains.toolbox.accounts.SignInTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import standin.ServiceStandIns

/** Signed in to a spaceport instance (the stand-in), the provider asks for its page again, lists the account's environments from it and deletes one. */
class SpaceportProviderTest {
  /** Answers by method name; an unanswered call returning an interface gets another such fake. */
  private fun fake(type: Class<*>, answer: (String) -> Any? = { null }): Any = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, m, _ ->
    if (m.name == "hashCode") 0 else answer(m.name) ?: m.returnType.takeIf { it.isInterface }?.let { fake(it) } }
  /**
   * Typed version of the fake above; with the default answer, every call gives null or, for
   * interface return types, a nested fake.
   */
  private inline fun <reified T> fake(noinline answer: (String) -> Any? = { null }): T = fake(T::class.java, answer) as T

  @Test
  fun `a signed-in account's environments are listed`(@TempDir dir: Path) = runBlocking {
    // The finally block cancels and joins this scope within one minute, even when an assertion has
    // failed.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val data = dir.toOkioPath()
    FileSystem.SYSTEM.createDirectories(data / "spaceport")
    val ui = com.jetbrains.toolbox.UIGlobalStateManager()
    // createSession on either download manager returns a SignInTest session; every other call
    // returns null or a nested fake.
    val downloads = fake<DownloadManager> { if (it == "createSession") SignInTest.Session() else null }
    val basicDownloads = fake<BasicDownloadManager> { if (it == "createSession") SignInTest.Session() else null }
    startKoin {
      modules(module {
        single { downloads }
        single { basicDownloads }
        // The keychain is real and file-backed in the temporary folder, so tokens stored at
        // sign-in can be read back.
        single<Keychain> { KeychainImpl(FileKeychainBackend((data / "keychain.json").toFile()), scope) }
        single { ClientProvider(Clock.System, SecurityCodeProvider()) }
        single { GatewayDialogHandlerImpl() }
        // Settings are a flow holding default SelfSettings.
        single<SettingsManager> { fake { if (it == "getSettings") MutableStateFlow(SelfSettings()) else null } }
        // allocateInstance creates an IdeConnectionRequestHandler without running any constructor,
        // so all its fields keep their default values.
        single<IdeConnectionRequestHandler> { sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
          .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(IdeConnectionRequestHandler::class.java) as IdeConnectionRequestHandler } }
        // fakeOf registers a single for each remaining service, each resolved to a proxy fake.
        single<com.jetbrains.toolbox.UIGlobalState> { ui }; fakeOf<com.jetbrains.toolbox.WindowManager>(); fakeOf<com.jetbrains.toolbox.manager.SnackbarManager>()
        fakeOf<com.jetbrains.toolbox.i18n.gettext.I18n>(); fakeOf<com.jetbrains.toolbox.api.core.os.LocalDesktopManager>(); fakeOf<ToolCounterpartManager>()
        fakeOf<com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider>(); fakeOf<com.jetbrains.toolbox.tools.ToolStateManager>()
        fakeOf<com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette>(); fakeOf<com.jetbrains.toolbox.api.ui.components.UiComponents>()
        fakeOf<CustomLaunchService>(); fakeOf<com.jetbrains.toolbox.manager.DialogManager>(); fakeOf<com.jetbrains.toolbox.i18n.I18nManager>(); fakeOf<DevEnvironmentManager>()
      })
    }
    try {
      // use closes the server when the block ends. The locator below gives the plugin a settings
      // folder under data and the spaceport data folder; the rest are fakes.
      ServiceStandIns().use { server ->
        val locator = PluginServiceLocator("spaceport", scope, PluginsSettingsProviderImpl(fake { if (it == "forPlugin") data else null }, FileSystem.SYSTEM).forPlugin(PluginId("spaceport")),
          fake(), fake(), data / "spaceport", ClientProgressAggregator(), fake(), javaClass.classLoader)
        val provider = SpaceportRemoteDevExtension().createRemoteProviderPluginInstance(locator)

        // Sign-in as the login page opens it in the browser, the browser step on the instance, and its redirect back
        // (code, state, apiUrl) handed to the provider as the gateway link.
        val auth = (provider as SpaceportProvider).spaceportAuthManager
        // initiateLogin returns the URL the login page would open in a browser, aimed at the
        // server's address.
        val loginUrl = URI(auth.initiateLogin(SpaceportLoginConfiguration(server.url))).toURL()
        // With redirects off, the Location header (the link back to Toolbox) is read rather than
        // followed; the !! throws if the header is missing.
        val back = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(loginUrl).build()).execute().use { it.header("Location")!! }
        // The provider's page is asked for once signed in, so the open window shows the environments, not the login page.
        val pageAsked = scope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
          // Started undispatched before handleUri, so the collector already listens when the event
          // is emitted; it completes on the first GatewayShowProvider seen once the provider has
          // no override page.
          ui.events.filterIsInstance<com.jetbrains.toolbox.UIEvent.GatewayShowProvider>().first { provider.getOverrideUiPage() == null } }
        provider.handleUri(URI(back))
        withTimeout(20_000) { pageAsked.await() }

        // Waits up to 20 seconds, skipping loading states and empty lists until a non-empty value
        // arrives.
        val listed = withTimeout(20_000) { provider.environments.first { it is LoadableState.Value && it.value.isNotEmpty() } }
        // single fails if the server lists more than one environment.
        val environment = (listed as LoadableState.Value).value.single()
        assertEquals("env-1" to "stand-in env", environment.id to environment.nameFlow.value)

        // Deleting it through the page's actions asks the instance to delete it, not to stop it.
        (provider.getNewEnvironmentUiPage() as SpaceportNewEnvPage).testActions.deleteDevEnvironment("env-1").getOrThrow()
        // Only requests that mention env-1 are compared, so exactly one DELETE must have been sent
        // and no other call for it.
        assertEquals(listOf("DELETE /api/http/rd/dev-env/env-1"), server.requests.filter { "/rd/dev-env/env-1" in it })
      }
    }
    finally {
      // The scope is cancelled and joined first, bounded to one minute, and only then is the
      // global Koin stopped.
      withTimeout(60_000) { scope.coroutineContext.job.cancelAndJoin() }
      stopKoin()
    }
  }

  /** Built with a scope that runs launched coroutines at once, the new-environment page rebuilds its fields while it is built. */
  @Test
  fun `the new-environment page builds its fields under an immediate scope`() {
    // Unconfined runs each launched coroutine in the caller until its first suspension, so the
    // page's launches begin while it is being constructed.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    // Apart from the flows, every dependency is a fake; the trailing lambda does nothing.
    val page = SpaceportNewEnvPage(scope, SpaceportActions(fake(), fake(), fake()), MutableStateFlow(null), CodeCanvasSettings(fake(), fake()),
      CodeCanvasErrorManager(fake(), MutableStateFlow(ProviderVisibilityState(false, false)), fake()), fake(), fake(), fake(), fake(), fake()) {}
    // The scope is cancelled before the check, so fields holds only what was built during
    // construction.
    scope.cancel()
    assertEquals(1, page.fields.value.size) // the loading label
  }

  /**
   * Registers T as a single whose instance is a proxy fake with default answers.
   */
  private inline fun <reified T : Any> org.koin.core.module.Module.fakeOf() = single<T> { fake<T>() }
}
