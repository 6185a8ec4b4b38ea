/*
 * Runs the app's dependency container end to end in one test, against a local server launched by
 * ServiceStandIns. A hand-written module supplies what the app's entry point would supply: paths
 * under a temporary home, a coroutine scope joined with the rhizome kernel's context, the platform
 * values and one data path for each name. The flow then runs in order: statistics outside an
 * organisation, joining by link and the confirmation dialog's state, sign-in through the server's
 * redirect, a settings refresh, statistics to the organisation's endpoint, and leaving through the
 * embedded web server. System properties, the global container and the scope are shared by the
 * whole JVM, so the finally block clears all three.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.coreModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.ea.eaModuleWithDummySubmitter
import com.jetbrains.toolbox.entry.BackgroundStateImpl
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.LockedSetting
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.StatisticsSettings
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.theme.themeModule
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.ui.common.uiCommonModule
import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.environment.dummyEnvironmentDescriptorModule
import com.jetbrains.toolbox.feedjet.feedjetModule
import com.jetbrains.toolbox.fileAssociationsWindows.fileAssociationsWindowsModule
import com.jetbrains.toolbox.fleet.core.fleetCoreModule
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.openssh.openSshModule
import com.jetbrains.toolbox.opensshAskpass.openSshAskpassModule
import com.jetbrains.toolbox.patronus.patronusModule
import com.jetbrains.toolbox.patronus.ui.patronusUiModule
import com.jetbrains.toolbox.project.fleet.projectFleetModule
import com.jetbrains.toolbox.project.intellij.projectIntellijModule
import com.jetbrains.toolbox.project.vs.projectVisualStudioModule
import com.jetbrains.toolbox.protocolhandler.protocolHandlerModule
import com.jetbrains.toolbox.registrationWindows.registrationWindowsModule
import com.jetbrains.toolbox.resharper.resharperModule
import com.jetbrains.toolbox.shortcutsWindows.shortcutsWindowsModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.station.comms.stationCommunicationsModule
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.tbeTestAccess
import com.jetbrains.toolbox.webserver.getWebserverModule
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import standin.ServiceStandIns

/**
 * Through the container the app's modules build: usage statistics go, only
 * while enabled, to the endpoint the plain statistics config names; the organisation joined from its link and
 * signed in to, its refresh applies its forced settings, licence limit and services, statistics then go to
 * its data-collection endpoint, and a test-access command leaves it.
 */
class EnterpriseContainerTest {
  /**
   * JUnit hands in a fresh temporary directory as the home, so the toolbox data locations built
   * from it start empty in each run.
   */
  @Test
  fun `join by link, refresh, statistics sent only when enabled, leave by a test-access command`(@org.junit.jupiter.api.io.TempDir home: java.nio.file.Path) = runBlocking {
    // SupervisorJob keeps one failing child coroutine from cancelling the others. Every coroutine
    // the container starts runs under this job, so cancelling it in the finally block ends them
    // all.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // setProperty returns the previous value. The home points at the temporary directory only
    // while the paths object below is built, and the old value is put back right after.
    val oldHome = System.setProperty("user.home", home.toString())
    val paths: WellKnownPaths = object : StandardPathsBase("Toolbox") {}
    System.setProperty("user.home", oldHome)
    // Port 0 lets the OS pick a free port. The socket is closed at once, so the embedded web
    // server can bind that port when its module starts.
    val port = java.net.ServerSocket(0).use { it.localPort }
    // Both properties are set before the container starts. Test access is enabled, and the
    // embedded web server gets the port the leave request is sent to.
    System.setProperty("ENABLE_TBE_TEST_ACCESS", "true")
    System.setProperty("EMBEDDED_WEBSERVER_PORT", "$port")
    ServiceStandIns().use { server ->
      System.setProperty("toolbox.fus.config.url", server.url + "/fus/config.xml")
      // Koin singles are created on first request, so the kernel and the scopes are only built
      // when an app module first asks for them.
      val app = module {
        single { paths }
        single<FileSystem> { FileSystem.SYSTEM }
        // The kernel is given every EntityType any loaded module declares, collected with getAll.
        // Its data lives under the temporary data location, in a rhizome folder.
        single<CoroutineContext>(named("rhizome")) { initializeKernel(scope, false, getAll<EntityType<*>>(), paths.toolboxDataLocation / "rhizome", FileSystem.SYSTEM) }
        // The default context adds the kernel's context to the test scope. Coroutines started from
        // it run under the scope's job and can reach the kernel.
        single<CoroutineContext> { scope.coroutineContext + get<CoroutineContext>(named("rhizome")) }
        single<CoroutineScope> { CoroutineScope(get<CoroutineContext>()) }
        single<ExecutablePathProvider> { ExecutablePathProvider { "/bin/true" } }
        // bind makes the same BackgroundStateImpl instance resolvable as
        // ApplicationBackgroundState too.
        single { BackgroundStateImpl(this) } bind ApplicationBackgroundState::class
        single<Clock> { Clock.System }
        single { OS.type }
        single<CpuArch> { Platform.cpuArch }
        single<BuildNumber> { Build.buildNumber }
        single { EuaConfig("eua_accepted_version", "JetBrains.Accepted.eua", "eua.html", false) }
        // Each name gets its own Path qualifier under the data location. For example named("log")
        // resolves to toolboxDataLocation/log, so no test data leaves the temporary home.
        for (name in listOf("settings", "storage", "applicationState", "accounts", "log", "log-dir", "cacerts", "imageCache", "imageCacheDir", "channelDirectory", "preinstalledChannelDirectory", "internalToolsDirectory", "pluginDataDirectory", "portsDirectory"))
          single<Path>(named(name)) { paths.toolboxDataLocation / name }
        // The user-level and admin-level enterprise configs share a file name. The user one sits
        // in the data location and the admin one in the system data location.
        single<Path>(TbeConfigType.USER) { paths.toolboxDataLocation / "enterprise-config.json" }
        single<Path>(TbeConfigType.ADMIN) { paths.toolboxSystemDataLocation / "enterprise-config.json" }
        single<String>(named("log-prefix")) { "toolbox" }
        single<String>(named("userId")) { "user" }
        single<String>(named("machineId")) { "machine" }
        single { CommandLine(emptyArray()) }
      }
      // startKoin installs a global container. A second start fails while one is running, which is
      // why stopKoin sits in the finally block.
      val koin = startKoin {
        // Every module the app's main module includes but the window's (it wants a display).
        modules(app, eaModuleWithDummySubmitter, accountsModule, accountsJbaModule, accountsJbaKeychainAuthManagerModule, accountsEnterpriseModule,
          accountsEnterpriseKeychainAuthManagerModule, licensesJbaModule, licenseModule, coreModule, diskUsageModule, dotDesktopFilesModule,
          dummyEnvironmentDescriptorModule, educationalModule, enterpriseModule, feedjetModule, feedModule, fileAssociationsWindowsModule,
          fleetCoreModule, fleetModule, frontendApiModule, intellijModule, interopModule, jbClientModule, macOSmodule, networkModule,
          openSshModule, openSshAskpassModule, packageExtractorsModule, projectModule, projectFleetModule, projectIntellijModule,
          projectVisualStudioModule, protocolHandlerModule, registrationWindowsModule, resharperModule, rhizomeModule, settingsModule,
          sharedStateModule, shellModule, shortcutsWindowsModule, stationCommunicationsModule, themeModule, toolsModule, viewModelModule,
          patronusModule, patronusUiModule, uiCommonModule, tbeTestAccess, getWebserverModule())
      }.koin
      // The steps below depend on one another in order: leaving needs the join, and the
      // organisation's statistics need the sign-in and the refresh.
      try {
        // The Space connect link finds its generator in the service list the core module builds.
        assertTrue(koin.get<ServiceManager>().serviceGenerators.any { it.id == "space" })
        // Resolving StatisticsManager here creates it and the singles it depends on, before the
        // first forced dump.
        val statistics = koin.get<StatisticsManager>()
        // Outside an organisation: the plain statistics config is read, nothing goes while statistics are off.
        statistics.forcedDumpJBAnalytics()
        assertTrue("GET /fus/config.xml" in server.requests)
        assertEquals(emptyList(), server.statistics)
        // updateSettings swaps the whole settings value; copy keeps every other setting as it was.
        koin.get<SettingsManager>().updateSettings { it.copy(statistics = StatisticsSettings(enabled = true)) }
        // Events reach the log file from a queue, so the dump is repeated until a batch goes.
        withTimeout(10_000) { while (server.statistics.isEmpty()) { statistics.forcedDumpJBAnalytics(); delay(100) } }
        // The cleared list lets the later wait end only on a batch sent after joining the
        // organisation.
        server.statistics.clear()
        // The join link asks the user (the dialog state); accepting reads the config and checks it against the server's own.
        val configUrl = server.url + "/api/machine-config"
        koin.get<EnterpriseInvitationManager>().handle(URI("jetbrains://toolbox/enterprise/config?url=$configUrl"))
        // The cast throws if the global UI state is any other modal, which fails the test at this
        // step.
        assertEquals(configUrl, (koin.get<UIGlobalState>().state.value as UIModalState.CandidateEnterpriseConfig).configUrl)
        val config = koin.get<EnterpriseConfigManager>()
        // readAndValidate returning null fails assertNotNull. Otherwise its suggestion is
        // accepted, which sets config.config to the organisation's machine config.
        config.acceptConfigFromLink(assertNotNull(koin.get<EnterpriseInvitationManager>().readAndValidate(configUrl)))
        // Signed in through the browser step: the server's redirect is the link a second launch hands over.
        val login = URI(koin.get<ToolboxEnterpriseAccountProvider>().initiateLogin(config.config.value!!.machineConfig, null)).toURL().openConnection() as HttpURLConnection
        // Redirects are turned off so the Location header can be read. That header holds the link
        // that completes the sign-in.
        login.instanceFollowRedirects = false
        // Reading the header sends the request. The redirect target is handed to the account
        // manager just as a link from the browser would be.
        koin.get<AccountManager>().handle(URI(login.getHeaderField("Location")))
        // Sign-in completes asynchronously, so the test waits up to 10 s for the first non-null
        // active account.
        withTimeout(10_000) { koin.get<ToolboxEnterpriseAccountProvider>().activeAccount.first { it != null } }
        // A single refresh step run with USER_REQUEST must succeed, because the assertions that
        // follow rely on the settings it fetched.
        assertTrue(koin.get<EnterpriseSettingsRefresher>().executeRefreshStep(ModelUpdateReason.USER_REQUEST).isSuccess)
        // The app's own settings from the server: tool updates forced off (and locked), the licence limit reached.
        withTimeout(10_000) { koin.get<LockedSettingsProvider>().lockedSettings.first { LockedSetting.InstallToolUpdatesAutomatically in it } }
        // The forced setting reaches the user's own settings as well as the locked set.
        assertEquals(false, koin.get<SettingsManager>().settings.value.tools.updateAllAutomatically)
        // The license-limit flag comes from the same refresh and must already be true.
        assertTrue(koin.get<EnterpriseLicenseLimitStatusProvider>().isLicenseLimitExceeded.value)

        // Joined: the organisation's data-collection endpoint takes the events logged since.
        withTimeout(10_000) { while (server.statistics.isEmpty()) { statistics.forcedDumpJBAnalytics(); delay(100) } }
        // single() throws unless exactly one batch arrived. The recorded batches are attached as
        // the failure message.
        assertTrue(""""recorder":"TB"""" in server.statistics.single(), server.statistics.toString())

        // A test-access command over the embedded web server leaves the organisation.
        val leave = OkHttpClient().newCall(Request.Builder().url("http://localhost:$port/tbe/test-access/command").header("Origin", "https://vendor.example")
          .post(FormBody.Builder().add("content", """{"type":"${TbeAccessCommand.LeaveTbe::class.qualifiedName}"}""").build()).build()).execute()
        // body is nullable in OkHttp, so the !! asserts a body came back. string() reads and
        // closes it.
        val answer = leave.body!!.string()
        assertTrue("TbeAccessCommandResult.Ok" in answer, answer)
        // A null config shows the command ran the leave and did not only answer Ok.
        assertEquals(null, config.config.value)
      } finally {
        // Properties are cleared before the scope is cancelled, so later tests in the JVM do not
        // inherit them even if cancelling times out.
        System.clearProperty("ENABLE_TBE_TEST_ACCESS")
        System.clearProperty("toolbox.fus.config.url")
        System.clearProperty("EMBEDDED_WEBSERVER_PORT")
        // The web server and the container's coroutines run in the scope: end them before the next test binds.
        withTimeout(60_000) { scope.coroutineContext.job.cancelAndJoin() }
        // stopKoin runs after the coroutines have ended, so none of them resolves from a closed
        // container.
        stopKoin()
      }
    }
  }
}
