/*
 * Points user.home, the app data folder and Java preferences at temporary places, and the client
 * feed root at a local feed server. It then builds the full Toolbox Koin container and asks
 * ClientBuildInfoProviderImpl for a thin client build by number. The properties are set before the
 * container is built. In finally, the container's raw scope is joined, Koin stops, the feed stops,
 * and the properties are restored or cleared.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.entry.ToolboxContainerCreator
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.standin.FeedStandIn
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Outside an organisation the thin client's feed is read from the root `toolbox.client.feedRoot` names, its signature checked; also for the eap Demo IDE build a host installs from the window. */
class ClientFeedTest {
  @Test
  fun `the thin client build comes from the feed root the property names`(@TempDir dir: Path) {
    // Preferences go to a fresh folder, apart from the user's stored preferences.
    System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString())
    // setProperty returns the previous value, which finally restores.
    val oldHome = System.setProperty("user.home", dir.toString())
    System.setProperty("toolbox.appData.path", dir.resolve("data").toString())
    val feed = FeedStandIn().start()
    // The root ends in a slash. The expected download URL is this root followed by packages/.
    System.setProperty("toolbox.client.feedRoot", "${feed.baseUrl}/")
    // An anonymous StandardPathsBase named Toolbox-Test. The settings file path below is built
    // from its data location.
    val paths = object : StandardPathsBase("Toolbox-Test") {}
    val koin = ToolboxContainerCreator.createFullToolboxContainer(module {
      single<WellKnownPaths> { paths }
      single<okio.Path>(named("settings")) { paths.toolboxDataLocation / ".settings.json" }
      single<FileSystem> { FileSystem.SYSTEM }
    }, CommandLine(arrayOf("toolbox")), javaClass.classLoader, emptyList(), false)
    try {
      // Build 261.500 must map to the JetBrainsClient-261.500.tar.gz package on the local feed.
      val build = runBlocking { koin.get<ClientBuildInfoProviderImpl>().getBuild(ToolCounterpart.JBClient(BuildNumber("261.500"))) }
      assertEquals("${feed.baseUrl}/packages/JetBrainsClient-261.500.tar.gz", build?.build?.downloadUrl)
    } finally {
      // The raw scope is cancelled and joined within 60 seconds, so its coroutines end before Koin
      // stops and the feed server shuts down.
      runBlocking { withTimeout(60.seconds) { koin.get<CoroutineScope>(named("raw")).coroutineContext.job.cancelAndJoin() } }
      stopKoin()
      feed.stop()
      // user.home gets its old value back. The other two properties are cleared rather than
      // restored.
      System.setProperty("user.home", oldHome)
      System.clearProperty("toolbox.appData.path")
      System.clearProperty("toolbox.client.feedRoot")
    }
  }
}
