/*
 * Builds `PluginManagerImpl` on top of reflective proxies and checks which plugins it loads and
 * registers. `plugin` lays out a plugin folder under the cache's "plugins" directory: an
 * extension.json with an id, a jar holding only a service entry that names
 * `DemoRemoteDevExtension`, and a description cache file. `manager` wires the manager so each
 * provider it adds is recorded in `added`, and so the built-in providers listed in `disabled` are
 * skipped. The SSH test also starts a global Koin context with what the built-in SSH extension
 * resolves, and stops it afterwards. The marketplace test drives `MarketplacePluginsProvider`
 * through a download session that answers only `post`.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginFetcher
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginsProvider
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplaceProgressUtil
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.settings.SelfSettings
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * The class named in the jar's service entry. It is found by name on the test classpath, since the
 * jar holds no classes. Its provider is created with the id "demo" and an empty, already loaded
 * environment list.
 */
class DemoRemoteDevExtension : RemoteDevExtension {
  override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator) = object : AbstractRemoteProvider("demo") {
    override val environments = MutableStateFlow<LoadableState<List<RemoteProviderEnvironment>>>(LoadableState.Value(emptyList()))
    override val canCreateNewEnvironments = false
    override val isSingleEnvironment = false
    override fun setVisible(visibilityState: ProviderVisibilityState) {}
    override fun close() {}
  }
}

/** A plugin already in the plugins folder loads as coded (extension.json, its jar's service entry); a folder whose id differs is skipped. */
class PluginFolderTest {
  /** Answers by method name; an unanswered call returning an interface gets another such fake. */
  private fun fake(type: Class<*>, answer: (String, Array<Any?>) -> Any?): Any = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, m, a ->
    if (m.name == "hashCode") 0 else answer(m.name, a ?: emptyArray()) ?: m.returnType.takeIf { it.isInterface }?.let { fake(it) { _, _ -> null } } }
  /**
   * The reified form passes `T`'s class to the class-based `fake`, so results typed as an
   * interface also get a proxy of their own.
   */
  private inline fun <reified T> fake(noinline answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T = fake(T::class.java, answer) as T

  /** A class instance that the test never calls (SSH diagnostics only run for SSH environments). */
  private inline fun <reified T> unused(): T = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
    .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(T::class.java) as T }

  /**
   * Writes one plugin folder. The extension id is written as given and may differ from the folder
   * name, which is how a skipped folder is built.
   */
  private fun plugin(folder: okio.Path, id: String) {
    FileSystem.SYSTEM.createDirectories(folder)
    FileSystem.SYSTEM.write(folder / "extension.json") {
      writeUtf8("""{"id":"$id","version":"1.0.0","apiVersion":"1.4.0","meta":{"readableName":"Demo","description":"d","vendor":"v","url":"u"}}""")
    }
    // The jar holds a single `META-INF/services` entry whose text is `DemoRemoteDevExtension`'s
    // class name.
    JarOutputStream((folder / "demo.jar").toFile().outputStream()).use {
      it.putNextEntry(JarEntry("META-INF/services/" + RemoteDevExtension::class.java.name))
      it.write(DemoRemoteDevExtension::class.java.name.toByteArray())
    }
    // Given a folder of the form cache/plugins/<name>, `parent!!.parent!!` is the cache root, for
    // example cache/plugins/demo-plugin gives cache. The id comes from the folder name, so for
    // "renamed" the cache file is written under "renamed" even though extension.json says
    // "other-id".
    val cache = PluginManagerImpl.getPluginDescriptionCacheLocation(paths(folder.parent!!.parent!!), PluginId(folder.name))
    FileSystem.SYSTEM.createDirectories(cache.parent!!)
    // The cache holds a `PluginDescription` with the name "Demo", written with the same serializer
    // that reads it.
    FileSystem.SYSTEM.write(cache) { writeUtf8(Json.encodeToString(PluginDescription.serializer(), PluginDescription("Demo", "d", PluginOrganization("v", null), emptyList(), null))) }
  }

  /**
   * Only `toolboxCacheLocation` is answered, so anything else the manager asks of the paths gets
   * null or an interface proxy.
   */
  private fun paths(cache: okio.Path) = fake<WellKnownPaths> { name, _ -> if (name == "getToolboxCacheLocation") cache else null }

  /** The plugin manager as the gateway module builds it, over the cache folder; [disabled] built-in providers are not loaded. */
  private fun manager(cache: okio.Path, scope: CoroutineScope, added: MutableList<DevEnvironmentProvider>, disabled: Set<String>): PluginManagerImpl {
    // Each `addProvider` call records its first argument, so `added` lists the providers in the
    // order they were registered.
    val manager = fake<DevEnvironmentManager> { name, args -> if (name == "addProvider") added += args[0] as DevEnvironmentProvider; null }
    // `disabledProviders` is the only setting that differs from the defaults.
    val settings = fake<com.jetbrains.toolbox.settings.SettingsManager> { name, _ ->
      if (name == "getSettings") MutableStateFlow(SelfSettings(disabledProviders = disabled)) else null }
    // The `fake { _, _ -> cache / "data" }` proxy answers every call with that same path. The
    // `SshConnectionService` subclass throws if a connection is ever requested.
    val wrapperFactory = JavaPluginApiWrapperFactory(fake(), fake(), fake(),
      fake(), fake { _, _ -> cache / "data" }, fake(), fake(), emptyList(), SshPasswordStore(fake()), object : SshConnectionService() {
        override suspend fun createNewSshConnection(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo) = error("unused") },
      emptyList(), scope, fake(), fake(), ToolToConnectionAssociationManager(), fake(), fake(), unused<SshDiagnosticInfoCollectorFactory>())
    // The last proxy answers every call with its first argument, handing back whatever it was
    // given.
    return PluginManagerImpl(manager, FileSystem.SYSTEM, wrapperFactory, paths(cache), fake(), settings, javaClass.classLoader,
      MarketplacePluginFetcher(fake(), paths(cache), fake(), FileSystem.SYSTEM), MarketplaceProgressUtil(), scope, fake(),
      fake { _, _ -> MutableStateFlow(null) }, fake(), fake(), fake { _, args -> args[0] })
  }

  @Test
  fun `a plugin in the plugins folder loads`(@TempDir dir: Path) = runBlocking {
    val cache = dir.toOkioPath()
    // The first folder's name matches its extension id; the second folder's does not.
    plugin(cache / "plugins" / "demo-plugin", "demo-plugin")
    plugin(cache / "plugins" / "renamed", "other-id")
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val added = mutableListOf<DevEnvironmentProvider>()
    // Disabling "dummy", "spaceport" and "ssh" leaves only plugins found in the folder.
    val plugins = manager(cache, scope, added, setOf("dummy", "spaceport", "ssh"))
    // The assertions need the initial scan to have finished, which is why this call comes first.
    plugins.awaitInitialLoading()

    // "renamed" is missing because its extension id "other-id" differs from its folder name.
    assertEquals(listOf("demo-plugin"), plugins.alreadyInstalledPlugins.value.keys.map { it.value })
    // The registered provider's id is "demo-plugin", the plugin id, not the "demo" passed to
    // `AbstractRemoteProvider`.
    assertEquals(listOf("demo-plugin"), added.map { it.id.id })
    scope.cancel()
  }

  /** The built-in SSH provider is created through the plugin API (its extension, the plugin's service locator). */
  @Test
  fun `the built-in SSH provider loads`(@TempDir dir: Path) = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The built-in SSH extension resolves its dependencies from the global Koin context, so each
    // binding here stands in for one of them.
    startKoin {
      modules(module {
        single<SshConnectionService> { object : SshConnectionService() {
          override suspend fun createNewSshConnection(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo) = error("unused") } }
        single { GatewayDialogHandlerImpl() }
        // The config manager's `getModel` answers an empty map flow, so there are no imported SSH
        // hosts.
        single { IntellijSshConfigManager(fake { name, _ -> if (name == "getModel") MutableStateFlow(emptyMap<Any, Any>()) else null }, IntellijSshConfigImporter(FileSystem.SYSTEM)) }
        single<com.jetbrains.toolbox.settings.SettingsManager> { fake { name, _ -> if (name == "getSettings") MutableStateFlow(SelfSettings()) else null } }
        single<CoroutineScope> { scope }
        single { unused<com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler>() }
        // Each `fakeOf` binds an interface to a proxy whose unanswered interface-typed results are
        // further proxies.
        fakeOf<com.jetbrains.toolbox.UIGlobalState>(); fakeOf<com.jetbrains.toolbox.WindowManager>(); fakeOf<com.jetbrains.toolbox.manager.SnackbarManager>()
        fakeOf<com.jetbrains.toolbox.i18n.gettext.I18n>(); fakeOf<com.jetbrains.toolbox.api.core.os.LocalDesktopManager>(); fakeOf<ToolCounterpartManager>()
        fakeOf<com.jetbrains.toolbox.tools.ToolStateManager>(); fakeOf<com.jetbrains.toolbox.manager.DialogManager>(); fakeOf<com.jetbrains.toolbox.i18n.I18nManager>()
        fakeOf<DevEnvironmentManager>()
      })
    }
    try {
      val added = mutableListOf<DevEnvironmentProvider>()
      // The cache folder has no plugins directory, and "ssh" is not disabled, so the SSH built-in
      // is the only plugin.
      val plugins = manager(dir.toOkioPath(), scope, added, setOf("dummy", "spaceport"))
      plugins.awaitInitialLoading()
      assertEquals(listOf("ssh"), plugins.alreadyInstalledPlugins.value.keys.map { it.value })
      assertEquals(listOf("ssh"), added.map { it.id.id })
    } finally {
      scope.cancel()
      // `stopKoin` sits in the finally block so the global context cannot leak into the next test,
      // even after a failed assertion.
      stopKoin()
    }
  }

  /** The marketplace listing is asked of the host that "toolbox.marketplace.url" names. */
  @Test
  fun `the marketplace lists its plugins from the configured host`(@TempDir dir: Path) = runBlocking {
    System.setProperty("toolbox.marketplace.url", "http://localhost:8123")
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    try {
      val posted = mutableListOf<String>()
      // Only `post` is answered: it records the URL and returns a GraphQL response listing one
      // plugin named "Demo".
      val session = fake<DownloadSession> { name, args -> if (name != "post") null else DownloadResult.Downloaded(downloadedSize = 1).also { posted += args[0] as String } to
        """{"data":{"plugins":{"total":1,"plugins":[{"id":"1","xmlId":"demo","name":"Demo","lastUpdateDate":0,"organization":{"name":"v","url":"u"},"authors":[]}]}}}""".toByteArray() }
      // The fetcher's download manager proxy hands out `session` for `createSession` only.
      val fetcher = MarketplacePluginFetcher(fake { name, _ -> if (name == "createSession") session else null }, paths(dir.toOkioPath()), fake(), FileSystem.SYSTEM)
      val provider = MarketplacePluginsProvider(scope, fake { _, _ -> MutableStateFlow(null) },
        fake { name, _ -> if (name == "getSettings") MutableStateFlow(SelfSettings()) else null }, MutableStateFlow(emptyMap()), fetcher, fake())
      // `first { it.isNotEmpty() }` skips the initial empty list and waits up to 10 seconds for
      // the fetched list.
      assertEquals(listOf("Demo"), withTimeout(10_000) { provider.availablePlugins.subscribe().first { it.isNotEmpty() } }.map { it.name })
      // The query URL is the property's host plus "/api/search/graphql".
      assertEquals(listOf("http://localhost:8123/api/search/graphql"), posted)
    } finally {
      // Clearing the property keeps the host from leaking into other tests in the same JVM.
      System.clearProperty("toolbox.marketplace.url")
      scope.cancel()
    }
  }

  /**
   * Adds a Koin `single` for `T` backed by `fake<T>()`, with every call answered by null or, for
   * interface results, a further proxy.
   */
  private inline fun <reified T : Any> org.koin.core.module.Module.fakeOf() = single<T> { fake<T>() }
}
