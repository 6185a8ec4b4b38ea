/*
 * Drives a Code With Me join link through JetBrainsProtocolHandler, using a real
 * JBClientManagerImpl and LinuxProcessLauncher; every other collaborator is a reflection proxy
 * built by fake. The installed client is a shell script in a temp directory that appends its
 * arguments to a log, so the test checks the launch by reading back what the started process
 * received. The fakes supply channel client-1 in two places: as the result of the counterpart
 * install and as the only channel in the tool manager's state. The handler's asynchronous work
 * runs in a shared scope, which is cancelled at the end.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Base64
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A `jetbrains://client/code-with-me/join` link opens the thin client of the link's build on the session link and shows its progress; a too-new link opens nothing. */
class ThinClientJoinTest {
  /** Answers by method name (with [defaults], default methods run as written); an unanswered call returning an interface gets another such fake. */
  private fun fake(type: Class<*>, answer: (String, Array<Any?>) -> Any?, defaults: Boolean = false): Any = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { p, m, a ->
    if (m.name == "hashCode") 0 else if (defaults && m.isDefault) InvocationHandler.invokeDefault(p, m, *(a ?: emptyArray())) else answer(m.name, a ?: emptyArray()) ?: m.returnType.takeIf { it.isInterface }?.let { fake(it, { _, _ -> null }) } }
  /**
   * Reified shortcut for the proxy builder above; a fake built with no answer returns null, or a
   * nested fake, from every method.
   */
  private inline fun <reified T> fake(defaults: Boolean = false, noinline answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T = fake(T::class.java, answer, defaults) as T

  @Test
  fun `a join link launches the thin client on the session link`(@TempDir dir: File) = runBlocking {
    // SupervisorJob keeps one failing child coroutine from cancelling the others that the manager
    // and handler start in this scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The installed client: a launcher script that records its arguments.
    val home = dir.resolve("client").toOkioPath()
    // The launcher script appends one line per start to this log, so each launch leaves exactly
    // one line.
    val log = dir.resolve("args.log")
    // The script path below is under home/bin, so that directory must exist before the script is
    // written.
    FileSystem.SYSTEM.createDirectories(home / "bin")
    (home / "bin" / "client.sh").toFile().apply { writeText("#!/bin/sh\necho \"$@\" >> '${log.path}'\n"); setExecutable(true) }
    // Build 253.100 matches the build parameter of the link, and launchCommandDefault is resolved
    // against the channel's installation directory, home.
    val tool = InstalledTool(ApplicationType("JetBrainsClient"), "Client", null, versionName = "2025.3", majorVersion = null, buildNumber = BuildNumber("253.100"),
      ordinalBuildNumber = null, launchCommandDefault = "bin/client.sh".toPath(), supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = true)
    val channelId = ChannelId("client-1")
    // The channel is idle, and its installation directory is the temp home that holds the script.
    val state = MutableStateFlow<ChannelState>(ChannelState.Idle(Channel(updateFilter = UpdateFilter(), installationDirectory = home), tool, ChangeOptions.noChanges))
    // Collects every counterpart the manager is asked to install, so the test can count install
    // requests per link.
    val asked = mutableListOf<ToolCounterpart>()
    // Answers install with the pair (false, channelId), pointing the request at channel client-1;
    // every other method returns null or a nested fake.
    val counterparts = fake<ToolCounterpartManager> { name, args -> if (name == "install") { asked += args[0] as ToolCounterpart; false to channelId } else null }
    // getState reports the single channel defined above; every other ToolManager call falls back
    // to a fake.
    val clients = JBClientManagerImpl(fake<ToolManager> { name, _ -> if (name == "getState") mapOf(channelId to state) else null },
      LinuxProcessLauncher(Processes, FileSystem.SYSTEM), counterparts, scope)
    // Answers every call with a fresh MutableStateFlow holding null; used for the two fakes that
    // also run their interfaces' default methods.
    val none = { _: String, _: Array<Any?> -> MutableStateFlow(null) }
    // allocateInstance creates the provider without running any constructor, so none of its fields
    // are initialised.
    val sessions = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
      .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(EnterpriseCodeWithMeSessionProvider::class.java) as EnterpriseCodeWithMeSessionProvider }
    val shown = mutableListOf<Any?>()
    // Records the first argument of each progress notification; every call returns Unit, so no
    // nested fake is created for this interface.
    val notifications = fake<NotificationManager> { name, args -> if (name == "showCWMProgressNotification") shown += args[0]; Unit }
    val links = JetBrainsProtocolHandler(listOf(JBClientProtocolHandler(clients, fake(true, none), fake(true, none), sessions, fake(), fake(), notifications,
      MutableStateFlow(fake<I18n>()), scope)))

    // URL-safe Base64 keeps the ':', '/' and '#' of the session link from breaking the query
    // string of the join link.
    val session = Base64.getUrlEncoder().encodeToString("tcp://localhost:5990#jt=session-1".toByteArray())
    links.handle("jetbrains://client/code-with-me/join?v=c1&build=253.100&joinLink=$session")
    // The launch is asynchronous, so the test polls every 50 ms, for up to 10 s, until the script
    // has written something.
    withTimeout(10_000) { while (!log.exists() || log.readText().isEmpty()) delay(50) }
    // The script echoes its arguments, so this one line shows a single launch with the argument
    // thinClient followed by the decoded session link.
    assertEquals("thinClient tcp://localhost:5990#jt=session-1", log.readLines().single())
    // Exactly one install request, for the IntelliJ counterpart of build 253.100.
    assertEquals<List<ToolCounterpart>>(listOf(ToolCounterpart.IntelliJToolCounterpart.create(BuildNumber("253.100"))), asked)
    // The client's progress shows under the generic name while its channel has no settings or tool yet.
    assertEquals(listOf<Any?>("JetBrains Client 253.100"), shown)

    // Only the v parameter differs from the first link.
    links.handle("jetbrains://client/code-with-me/join?v=c2&build=253.100&joinLink=$session")
    // The size is still 1, so the second link did not trigger another counterpart install.
    assertEquals(1, asked.size)
    scope.cancel()
  }
}
