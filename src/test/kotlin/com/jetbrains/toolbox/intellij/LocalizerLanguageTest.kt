/*
 * Builds a Koin container from intellijModule plus a module of test bindings, then fetches the
 * IntelliJLocalizer. After a UI language change, ToolManager.reconfigureAll must receive that very
 * localizer. Interfaces the module needs but the test does not exercise are
 * java.lang.reflect.Proxy objects that answer null to every call, except getState and
 * reconfigureAll. The test waits for a collector on the settings flow before changing it, so the
 * change reaches a running collector.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import java.lang.reflect.Proxy
import kotlin.test.assertSame

/** The localizer the IntelliJ module builds follows the UI language: a change reconfigures the installed tools with it. */
class LocalizerLanguageTest {
    /**
     * Creates a dynamic proxy for interface T. answer gets the method name and arguments. A
     * no-argument call passes null arguments, which are replaced by an empty array.
     */
    private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a ?: emptyArray()) } as T

    @Test
    fun `a language change reconfigures the tools with the localizer`() = runBlocking {
        // SupervisorJob keeps one failing child from cancelling the other coroutines in the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val settings = object : SettingsManager {
            override val settings = MutableStateFlow(SelfSettings())
            override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
            override var proxyPassword = ""
            override var apiKeyHeaderValue = ""
        }
        val reconfigured = CompletableDeferred<Any?>()
        // createEagerInstances = false stops eager singletons from being created before the test
        // asks for them.
        val koin = koinApplication(createEagerInstances = false) {
            modules(intellijModule, module {
                single<CoroutineScope> { scope }
                single<SettingsManager> { settings }
                single<FileSystem> { FileSystem.SYSTEM }
                single<Path>(named("portsDirectory")) { "/nonexistent".toPath() }
                // getState returns a flow of AvailableTools.empty, so anything reading the
                // available tools sees none.
                single<AvailableToolProvider> { fake { n, _ -> if (n == "getState") MutableStateFlow(AvailableTools.empty) else null } }
                // The first argument of reconfigureAll completes reconfigured. complete ignores
                // later calls, so only the first call counts.
                single<ToolManager> { fake { n, a -> if (n == "reconfigureAll") reconfigured.complete(a[0]); null } }
                single<DownloadManager> { fake() }
                single<ShellEnvironment> { fake() }
                single<FileUtils> { fake() }
            })
        }.koin
        try {
            val localizer = koin.get<IntelliJLocalizer>()
            // Waits until something collects the settings flow, so the update below is observed by
            // a running collector.
            withTimeout(5_000) { settings.settings.subscriptionCount.first { it > 0 } }
            settings.updateSettings { it.copy(ui = it.ui.copy(language = UILanguage.DE)) }
            // assertSame requires the exact instance Koin gave out, not an equal copy.
            assertSame(localizer, withTimeout(5_000) { reconfigured.await() })
        } finally {
            // The scope is cancelled before koin.close, so coroutines in the shared scope stop
            // before the container goes.
            scope.cancel()
            koin.close()
        }
    }
}
