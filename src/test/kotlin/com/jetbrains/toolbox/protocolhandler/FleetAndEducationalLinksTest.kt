/*
 * Drives JetBrainsProtocolHandler, built by Koin from the real protocol-handler, Fleet and
 * educational modules, while every other dependency is a dynamic proxy that logs each call in
 * `calls` and answers from the test's mutable fields. Each test first sets `channels`,
 * `available`, `account`, `clients` or `counterpart`, then calls handler() so the fakes see those
 * values, passes one link to handle, and checks which calls were logged and with what arguments.
 * Links that block on sign-in or on an install run in `scope`, and the test polls `calls` until
 * the expected call appears.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.educational.EducationalToolReconfigurator
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.InstallSuccess
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadData
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.koin.core.KoinApplication
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** `jetbrains://fleet`, `educational` and `spaceless` links go through the joined protocol handler. */
class FleetAndEducationalLinksTest {
  /**
   * Scope for the handler's modules and for handling in the background. SupervisorJob keeps one
   * failing child from cancelling the others, and stop() cancels the scope after each test.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Every proxy call as method name plus argument list, in call order. The list is copy-on-write
   * because handler coroutines on Dispatchers.Default append to it while the test thread reads it.
   */
  private val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
  private val channelId = ChannelId("IC-1")
  /**
   * The single installed IDE reported by every channel in these tests. Its build 241.1 appears in
   * the plugin download URL as IC-241.1.
   */
  private val ide = InstalledTool(ApplicationType("IC"), "IntelliJ IDEA", null, versionName = "2024.1", majorVersion = null,
    buildNumber = BuildNumber("241.1"), ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null,
    javaPath = null, propertiesDetected = true)
  /**
   * Tool channels that the fake ToolManager serves from getModel and getState; an empty map means
   * no IDE is installed.
   */
  private val channels = MutableStateFlow<Map<ChannelId, ChannelState>>(emptyMap())
  /**
   * The fake AvailableToolProvider wraps this in a new state flow on each getState call, so it
   * serves whatever value is current at that moment.
   */
  private var available = AvailableTools.empty
  /**
   * Active account served by the fake account provider; null means nobody is signed in, so
   * spaceless links start a login.
   */
  private var account: JetBrainsAccount? = null
  /**
   * Extra per-channel state flows appended to ToolManager.getState, for channels that are not in
   * `channels`, such as one still being installed.
   */
  private var clients = emptyMap<ChannelId, StateFlow<State>>()
  /**
   * Value that the fake ToolCounterpartManager returns from install.
   */
  private var counterpart: Any? = null

  /**
   * Koin applications built by handler(), kept so that stop() can close them.
   */
  private val apps = mutableListOf<KoinApplication>()

  /** The modules' singletons live in the shared module objects, so each test's application is closed after it. */
  @AfterEach
  fun stop() { scope.cancel(); apps.forEach { it.close() } }

  /**
   * Makes a JDK dynamic proxy for interface T that logs each call in `calls`, turning null args
   * into an empty list, and returns what `answer` gives for the method name and arguments. By
   * default `answer` returns null.
   */
  private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args ->
      calls += m.name to (args?.toList() ?: emptyList()); answer(m.name, args ?: emptyArray())
    } as T

  /**
   * Starts a new Koin application on each call so the fakes pick up the field values set so far.
   * It registers the application in `apps` and resolves the handler from it.
   */
  private fun handler(): JetBrainsProtocolHandler = koinApplication {
    modules(protocolHandlerModule, fleetModule, educationalModule, module {
      single<CoroutineScope> { scope }
      single<FileSystem> { FileSystem.SYSTEM }
      single { OS.Type.Linux }
      single<ProcessLauncher> { LinuxProcessLauncher(Processes, FileSystem.SYSTEM) }
      single<AvailableToolProvider> { fake { n, _ -> if (n == "getState") MutableStateFlow(available) else null } }
      // getState gives each ChannelState of `channels` its own flow and then adds `clients`; with
      // Map plus, an entry from `clients` wins on a duplicate key. Any method whose name starts
      // with "reconfigure" launches the given EducationalToolReconfigurator on a ToolInstance of
      // the channel named by the first argument and `ide`, then returns Unit. getValue throws if
      // that channel id is not in `channels`.
      single<ToolManager> { fake { n, a -> when (n) {
        "getModel" -> channels
        "getState" -> channels.value.mapValues { MutableStateFlow(it.value) } + clients
        else -> if (n.startsWith("reconfigure")) scope.launch {
          (a[1] as EducationalToolReconfigurator).reconfigure(ToolInstance(channels.value.getValue(ChannelId(a[0].toString())).channel, ide)) }.let { } else null } } }
      // The translation fake returns its first argument unchanged, so the tests check the
      // untranslated source strings.
      single<I18n> { fake { _, a -> a[0] } }
      // Every StatisticsManager call returns a new FeatureUsageLogger whose writer drops each
      // event.
      single<StatisticsManager> { fake { _, _ -> FeatureUsageLogger(1, "s", "b", 0, object : FeatureUsageLogWriter { override fun writeEvent(event: LogEvent) {} }) } }
      // initiateLogin returns a fixed login URL, which the spaceless test later expects to see
      // passed to openUrl.
      single<JetBrainsAccountProvider> { fake { n, _ -> when (n) {
        "getActiveAccount" -> MutableStateFlow(account); "getAuthEvent" -> MutableSharedFlow<Any>(); "initiateLogin" -> "https://account.test/login"
        else -> null } } }
      single<IntellijDirectoriesPathResolver> { fake() }
      single<ToolCounterpartManager>(named("ideaToolManager")) { fake { n, _ -> if (n == "install") counterpart else null } }
      single<UrlHandler> { fake() }; single<Notifications> { fake() }; single<WindowManager> { fake() }
      // Every launchTool variant returns a Deferred that is already complete, so awaiting a launch
      // finishes at once.
      single<ToolLauncher> { fake { n, _ -> if (n.startsWith("launchTool")) CompletableDeferred(Unit) else null } }
      // createConnectionHandle returns a new handle proxy whose calls are also logged.
      single<FleetStatusManager> { fake() }; single<JBClientConnectionHandleManager> { fake { n, _ -> if (n == "createConnectionHandle") fake<JBClientConnectionHandle>() else null } }; single<SettingsManager> { fake() }
      single<ExitTrigger> { fake() }; single<AppRestartInhibitor> { fake() }; single<OSIntegrationManager> { fake() }
      // The plugin fakes report an empty disabled-plugin list and a successful install and
      // download, so the educational flow can go on to its launch.
      single { fake<com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager> { _, _ -> emptyList<Any>() } }
      single { fake<com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector>() }
      single { fake<com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller> { _, _ -> InstallSuccess(null) } }
      single { fake<com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader> { _, _ -> PluginDownloadResult.Success(null, null) } }
      single { fake<com.jetbrains.toolbox.tools.ToolUninstaller>() }
    })
  }.also { apps += it }.koin.get()

  /**
   * Argument lists of every logged call to `name`, in order. The text after the first '-' is
   * dropped so that mangled Kotlin method names, such as those of functions taking inline value
   * classes, still match.
   */
  private fun called(name: String) = calls.filter { it.first.substringBefore('-') == name }.map { it.second }

  @Test
  fun `a fleet link with no Fleet known opens the Fleet page`() = runBlocking {
    // `channels` is empty, so no Fleet install is known.
    handler().handle("jetbrains://fleet?version=1.40.87&workspace=x")
    assertEquals(listOf(listOf<Any?>("https://jb.gg/fleet?from=toolbox-link")), called("openUrl"))
    assertTrue(called("launchTool").isEmpty() && called("showErrorMessage").isEmpty())
  }

  @Test
  fun `an educational link finds the installed IDE and looks for the academy plugin`() = runBlocking {
    // One idle IC channel holding `ide`, while `available` stays empty, so the IDE has no
    // marketplace entry.
    channels.value = mapOf(channelId to ChannelState.Idle(Channel(updateFilter = UpdateFilter(), installationDirectory = "/tmp/ic".toPath()), ide, ChangeOptions.noChanges))
    // The timeout fails the test instead of letting a hung handler block runBlocking forever.
    withTimeout(10_000) { handler().handle("jetbrains://educational?courseId=42&source=marketplace&tools=IC&minToolVersion=233.1") }
    // The reconfigure call names channel IC-1. The reconfigurator then resolves the plugins
    // directory of `ide`, and the run ends in a "Failed to configure" error without any launch.
    assertEquals(channelId.value, called("reconfigure").single()[0].toString())
    assertEquals(ide, (called("resolvePluginsDirectoryPath").single()[0] as ToolInstance).tool)
    assertTrue(called("showErrorMessage").single()[0].toString().startsWith("Failed to configure"))
    assertTrue(called("launchTool").isEmpty())
  }

  @Test
  fun `an educational link installs the course plugin from the marketplace host and opens the course`() = runBlocking {
    // Points marketplace requests at a local host; the finally block clears the property so later
    // tests get the default.
    System.setProperty("toolbox.marketplace.url", "http://localhost:8123")
    try {
      channels.value = mapOf(channelId to ChannelState.Idle(Channel(updateFilter = UpdateFilter(), installationDirectory = "/tmp/ic".toPath()), ide, ChangeOptions.noChanges))
      // An available-tools entry for the IDE with product code IC. Unlike the previous test, this
      // lets the handler go on to download the plugin and launch.
      available = AvailableTools(mapOf(ide.toolId to ToolWithVersions(AvailableTool(ide.toolId, ide.toolName, emptyList(), null, "", 0, null, "", null, emptyList(), null,
        productOverview = null, intelliJProperties = IntelliJToolProperties(IntelliJProductCode("IC"), null, recentProjectsFilenames = emptySet(), showSingleProject = false),
        uninstall = null), emptyList(), emptySet())), false, Clock.System.now())
      withTimeout(10_000) { handler().handle("jetbrains://educational?courseId=42&source=marketplace&tools=IC") }
      // The URL is built from the marketplace host in the property, the plugin id, the product
      // code plus the installed build (IC-241.1), and the stable channel.
      assertEquals("http://localhost:8123/pluginManager?action=download&id=com.jetbrains.edu&build=IC-241.1&channel=stable",
        (called("downloadZippedPlugin").single()[0] as PluginDownloadData).url.toString())
      // Argument 4 of launchTool holds the IDE arguments that open course 42 from the marketplace
      // source.
      assertEquals(listOf("openCourse", "--marketplace", "42"), called("launchTool").single()[4])
    } finally {
      System.clearProperty("toolbox.marketplace.url")
    }
  }

  @Test
  fun `a spaceless link waits for sign-in first`() = runBlocking {
    // Runs in `scope` because handle suspends until sign-in, and sign-in never happens here since
    // `account` stays null.
    val job = scope.launch { handler().handle("jetbrains://spaceless?host=h&jt=t&p=p&fp=f&cb=241.1&jb=j&relay=r.test") }
    // Polls every 50 ms until the login page has been opened.
    withTimeout(10_000) { while (called("openUrl").isEmpty()) delay(50) }
    assertEquals(listOf(listOf<Any?>(false)), called("initiateLogin"))
    assertEquals(listOf(listOf<Any?>("https://account.test/login")), called("openUrl"))
    // Waits 300 ms so that any step past sign-in would have had time to run. The job must then
    // still be waiting, with no window shown and no client install started.
    delay(300)
    assertTrue(job.isActive && called("showWindow").isEmpty() && called("install").isEmpty())
    // Cancels the handler, which is still waiting.
    job.cancel()
  }

  @Test
  fun `a spaceless link follows the thin client whose install it starts`() = runBlocking {
    // An account is signed in, so the spaceless link skips the login.
    account = JetBrainsAccount("a", "A", "a", "a@account.test")
    val client = ChannelId("JetBrainsClient-1")
    // A channel just installed is still preparing, so it is no ChannelState yet.
    val installing = MutableStateFlow<State>(State.PrepareInstallation(ApplicationType("JetBrainsClient"), "261.300", BuildNumber("261.300"), InstallSource.InstalledAutomatically, null, false, client))
    clients = mapOf(client to installing)
    // The counterpart install returns `true` and the new channel id, which points the handler at
    // the `installing` flow.
    counterpart = true to client
    val job = scope.launch { handler().handle("jetbrains://spaceless?host=h&jt=t&p=p&fp=f&cb=261.300&jb=j&relay=r.test") }
    // Waits until the handler has asked for the thin-client install and so is now following
    // `installing`.
    withTimeout(10_000) { while (called("install").isEmpty()) delay(50) }
    // Moving the flow to an idle channel ends the install and lets the handler go on to create the
    // connection.
    installing.value = ChannelState.Idle(Channel(updateFilter = UpdateFilter(), installationDirectory = "/tmp/client".toPath()), ide, ChangeOptions.noChanges)
    withTimeout(10_000) { job.join() }
    assertTrue(called("showErrorMessage").isEmpty())
    // The connection URI carries the link's parameters, apart from host and relay, in its
    // fragment.
    assertTrue((called("createConnectionHandle").single()[0] as JBClientCreationInfo).backendConnectionUri.toString().contains("#jt=t&p=p&fp=f&cb=261.300&jb=j"))
  }
}
