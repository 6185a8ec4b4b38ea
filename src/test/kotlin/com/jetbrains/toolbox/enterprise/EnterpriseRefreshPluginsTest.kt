/*
 * Tests the parts of an enterprise refresh that touch a single IntelliJ-type tool instance, built
 * once as a fixture. Disabled-plugin changes come from EnterpriseDisabledPluginsChangesCalculator
 * and depend on what the IDE reports as loaded and disabled. The remaining tests cover the
 * tool-config file written by VSCodeConfigurator and required-plugin downloads, and check that
 * EnterpriseToolsReconfigurator builds the VM-options provider only once. Collaborators are
 * interface proxies from fake, whose answers depend only on the called method's name, plus a
 * ToolDisabledPluginsManager backed by a list that the tests add to.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator.Result
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.LoadedPluginInfo
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.io.File
import java.lang.reflect.Proxy
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The refresh's plugin settings: a plugin the organisation disables is disabled now if the IDE has it loaded.
 * Its reconfigure of an IDE reads the IDE's VM options once.
 */
class EnterpriseRefreshPluginsTest {
    /**
     * The list getDisabledPluginsIds returns. A test adds an id to mark that plugin as already
     * disabled in the IDE; each test gets a fresh list because JUnit builds a new instance per
     * test.
     */
    private val ideDisabled = mutableListOf<PluginId>()
    /**
     * matches accepts any tool, so the calculator always uses this manager. The save and remove
     * methods throw, so calling either one fails the test.
     */
    private val manager = object : ToolDisabledPluginsManager {
        override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance) = ideDisabled.toList()
        override suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, pluginIds: List<PluginId>) = error("not used")
        override suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance) = error("not used")
        override fun matches(toolInstance: ToolInstance) = true
    }
    /**
     * The fixture is installed under /opt/idea with build 241.1. Its channel has no extensions, so
     * no enterprise plugin state is recorded yet.
     */
    private val tool = ToolInstance(
        Channel(updateFilter = UpdateFilter(), installationDirectory = "/opt/idea".toPath()),
        InstalledTool(ApplicationType("IDEA-U"), "IDEA", null, versionName = "1.0", majorVersion = null, buildNumber = BuildNumber("241.1"), ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true),
    )

    /**
     * Every call on the proxy returns answer(method name), and the default answer is null. A
     * suspend method's proxy call receives the continuation as an extra argument, so the returned
     * value acts as an immediate result. Primitive results need a matching non-null answer,
     * because unboxing null throws.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any? = { null }): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    /**
     * The organisation disables com.bad, and nothing is enabled. Only the loaded-plugins argument
     * varies between calls.
     */
    private fun changes(loaded: LoadedPlugins) = runBlocking {
        EnterpriseDisabledPluginsChangesCalculator(listOf(manager)).calculateChanges(
            tool, DisabledPluginOptionsV2(disabled = listOf(EnterpriseSetting("com.bad", false, null))), EnabledPluginOptionsV2(), loaded, null,
        ).result
    }

    @Test
    fun `a disabled plugin that is loaded is disabled at once, one that is not is postponed`() {
        // com.bad is loaded in the IDE, so the change must go into the immediate list.
        val loaded = changes(LoadedPlugins.Known(mapOf(PluginId("com.bad") to LoadedPluginInfo(PluginId("com.bad"), BuildNumber("1.0"))), 1))
        // assertIs also smart-casts the result, so the list properties below can be read.
        assertIs<Result.Changes>(loaded)
        assertEquals(listOf("com.bad"), loaded.disabledPlugins)
        assertEquals(listOf(PluginId("com.bad")), loaded.immediateDisableChanges.map { it.pluginId })

        // With nothing loaded, the same disable lands in the postponable list instead.
        val notLoaded = changes(LoadedPlugins.Known(emptyMap(), 1))
        assertIs<Result.Changes>(notLoaded)
        assertEquals(listOf(PluginId("com.bad")), notLoaded.postponableDisableChanges.map { it.pluginId })

        // Once the IDE already lists com.bad as disabled, the calculator has nothing left to
        // change.
        ideDisabled += PluginId("com.bad")
        assertEquals(Result.NoChanges, changes(LoadedPlugins.Known(emptyMap(), 1)))
    }

    @Test
    fun `a plugin the organisation leaves enabled is not enabled again once the user disables it`() = runBlocking {
        val calculator = EnterpriseDisabledPluginsChangesCalculator(listOf(manager))
        // notDisabled lists com.good as a plugin the organisation leaves enabled.
        val options = DisabledPluginOptionsV2(notDisabled = listOf(EnterpriseSetting("com.good", false, null)))
        // The first run's enabledPluginsToPersist is what a refresh would store on the channel.
        val first = calculator.calculateChanges(tool, options, EnabledPluginOptionsV2(), LoadedPlugins.Known(emptyMap(), 1), null)
        ideDisabled += PluginId("com.good")
        // The stored list is placed in an EnterpriseChannelExtension. This is how the next refresh
        // would see it on the channel.
        val persisted = tool.copy(channel = tool.channel.copy(extensions = listOf(EnterpriseChannelExtension(enterpriseNotDisabledPlugins = first.enabledPluginsToPersist))))
        // Because the stored list records com.good as already handled, the user's later disable is
        // left alone.
        assertEquals(Result.NoChanges, calculator.calculateChanges(persisted, options, EnabledPluginOptionsV2(), LoadedPlugins.Known(emptyMap(), 1), null).result)
    }

    @Test
    fun `the VSCode configuration is written when a VSCode-type tool refreshes after another tool`(@TempDir dir: File) = runBlocking {
        val configDir = dir.toOkioPath() / "vscode"
        // The paths proxy answers configDir for every property, and the config manager answers a
        // null state flow, so no organisation config is present.
        val configurator = VSCodeConfigurator(FileSystem.SYSTEM, fake<WellKnownPaths> { configDir },
            fake<EnterpriseConfigManager> { MutableStateFlow(null) }, ExecutablePathProvider { "/opt/toolbox" })
        configurator.onRefresh(tool)
        // The first refresh is for the IntelliJ-type fixture. Only this second one, with the tool
        // id switched, must produce the file.
        configurator.onRefresh(tool.copy(tool = tool.tool.copy(toolId = ApplicationType("VisualStudioCode"))))
        assertTrue(FileSystem.SYSTEM.exists(configDir / "config.json"))
    }

    @Test
    fun `a required plugin with no recorded version is not downloaded again when the IDE has the requested version loaded`(@TempDir dir: File) = runBlocking {
        val plugins = dir.toOkioPath()
        // An unpacked plugin folder named demo with one jar in its lib folder, matching the
        // record's folder name below.
        FileSystem.SYSTEM.createDirectories(plugins / "demo" / "lib")
        FileSystem.SYSTEM.write(plugins / "demo" / "lib" / "demo.jar") {}
        // The installed-plugin record has no version, source or eTag, so the version can only come
        // from elsewhere.
        val installed = tool.copy(channel = tool.channel.copy(extensions = listOf(EnterpriseChannelExtension(enterpriseInstalledPlugins = listOf(
            EnterpriseInstalledPlugin("", PluginId("org.demo"), unpackedPluginFolderName = "demo", version = null, source = null, eTag = null))))))
        // Every path the resolver is asked for is the temporary plugins directory.
        val resolver = fake<IntellijDirectoriesPathResolver> { plugins }
        // Asking this config manager for anything throws the given message, so an attempted
        // download fails the test with that text.
        val downloads = EnterprisePluginsBatchLoader(fake { null }, fake<EnterpriseConfigManager> { error("plugin downloaded again") },
            EnterprisePluginETagProvider(FileSystem.SYSTEM, resolver), EnterprisePluginDownloadUrlResolver(), emptyList(), EnterprisePluginETagFetcher(fake { null }))
        // The version detector answers null, so the installed version is not detected from the
        // folder.
        val manager = EnterpriseRequiredPluginsManager(FileSystem.SYSTEM, resolver, fake<IntellijPluginVersionDetector> { null }, downloads,
            EnterprisePluginInstaller(emptyList(), EnterpriseNotificationManager(Clock.System)), fake<EnterprisePluginChannelDetector> { null })
        val required = EnabledPluginOptionsV2(listOf(PluginInstallDataV2("", EnterpriseSetting("org.demo", false, null), BuildNumber("1.0"))))
        // The IDE reports org.demo loaded at 1.0, which equals the 1.0 the organisation requires.
        val loaded = LoadedPlugins.Known(mapOf(PluginId("org.demo") to LoadedPluginInfo(PluginId("org.demo"), BuildNumber("1.0"))), 1)
        // An empty result means no plugin was queued for download.
        assertEquals(emptyList(), manager.downloadPlugins(installed, required, loaded))
    }

    @Test
    fun `a reconfigure reads the IDE's VM options once and configures it with that result`() = runBlocking {
        // reads counts calls to createProvider, which is how the VM-options file is read.
        var reads = 0
        // The provider's every method returns an empty list, so the VM-options file appears empty.
        val vmOptions = fake<VmOptionsManager> { if (it == "createProvider") fake<VmOptionsProvider> { emptyList<Any>() }.also { reads++ } else null }
        // The flow holds one EnterpriseConfig, so an organisation is joined during the
        // reconfigure.
        val config = fake<EnterpriseConfigManager> { MutableStateFlow(EnterpriseConfig(fake(), false, "/etc/tbe.json".toPath())) }
        val exe = ExecutablePathProvider { "/bin/true" }
        val fs = FileSystem.SYSTEM
        val required = EnterpriseRequiredPluginsManager(fs, fake(), fake(), EnterprisePluginsBatchLoader(fake(), config, EnterprisePluginETagProvider(fs, fake()),
            EnterprisePluginDownloadUrlResolver(), emptyList(), EnterprisePluginETagFetcher(fake())), EnterprisePluginInstaller(emptyList(), EnterpriseNotificationManager(Clock.System)), fake())
        // The tool is reported not running, so the reconfigure takes the path for a closed tool.
        val notRunning = fake<ToolRunningStatusChecker> { false }
        var reconfigured = 0
        // Any ToolManager method whose name starts with reconfigureClosed is counted. Every other
        // call returns null.
        EnterpriseToolsReconfigurator(
            fake<ToolManager> { if (it.startsWith("reconfigureClosed")) reconfigured++; null }, fake(),
            EnterpriseToolConfigurationStepsFactory(fs, listOf(manager), EnterpriseVmOptionsManager(vmOptions, EnterprisePredefinedVmOptionsProvider(exe)), config, required, VSCodeConfigurator(fs, fake(), config, exe)),
            fake(), EnterpriseDisabledPluginsChangesCalculator(listOf(manager)),
            EnterpriseVmOptionsChangesCalculator(vmOptions, EnterprisePredefinedVmOptionsProvider(exe), EnterpriseVmOptionsPreprocessor(emptyList())),
            required, config, EnterpriseIntelliJToolLoadedPluginsClient(fake(), HttpUtilsConnector(fake()), notRunning), notRunning,
        ).reconfigure(mapOf(ChannelId("idea") to ToolInstance(tool.channel.copy(extensions = listOf(IntelliJChannelExtension(defaultVmOptionsLocation = false))),
            tool.tool.copy(extensions = listOf(IntelliJToolExtension(null))))), emptyMap())
        // The predefined options are missing from the (empty) file, so the IDE is reconfigured.
        assertEquals(1, reconfigured)
        // The VM-options changes calculator and EnterpriseVmOptionsManager both hold vmOptions.
        // One createProvider call therefore means both worked from the same read.
        assertEquals(1, reads)
    }
}
