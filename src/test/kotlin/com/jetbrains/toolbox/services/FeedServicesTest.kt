/*
 * Checks that a service described in a parsed feed reaches its service generator and can then be
 * connected and disconnected through the service manager. The feed is parsed from an inline JSON
 * string and handed to the manager through a remote-access stub; the generator records every URL
 * it opens and keeps its connected flag in a StorageManagerImpl on a temporary file. The steps run
 * in order: wait for the feed's description, connect, check instances, storage and the opened URL,
 * then disconnect and check that both instances and storage are cleared.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.JsonFeedParser
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.settings.StorageManagerImpl
import java.lang.reflect.Proxy
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A service listed in the feed is described from the feed, connects (kept in storage) and disconnects. */
class FeedServicesTest {
  /**
   * Builds a JDK dynamic proxy for interface T that sends every call to onCall with the method
   * name and its arguments (null when there are none); the default handler throws with the
   * method's name, so any call the test did not plan for fails it.
   */
  private inline fun <reified T> stub(crossinline onCall: (String, Array<Any?>?) -> Any? = { name, _ -> error("unused: $name") }): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args -> onCall(m.name, args) } as T

  @Test
  fun `a feed service connects and disconnects`(@TempDir dir: Path) = runBlocking {
    // The storage writes and the manager's work run in this scope; a SupervisorJob keeps one
    // failing child from cancelling the rest, and the scope is cancelled at the end.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Only the services array is used below: its one entry's description is what the generator
    // must later report.
    val parsed = JsonFeedParser {}.parse("""{"feed_generation_time": "2026-01-01T00:00:00Z", "entries": [], "services": [{"id": "Datalore", "name": "Datalore", "description": "Notebooks"}]}""".byteInputStream())
    val feed = RemoteFeed(emptyList(), emptyList(), parsed.services, emptyMap(), FeedSource("test"), emptyMap(), emptyList())
    val storage = StorageManagerImpl(dir.toOkioPath() / ".storage.json", false, false, FileSystem.SYSTEM, scope)
    val opened = mutableListOf<String>()
    @Suppress("UNCHECKED_CAST")
    val datalore = DataloreServiceGeneratorImpl(storage, stub<UrlHandler> { _, args -> opened += args!![0].toString(); Unit }) as ServiceGenerator<ServiceInstance>
    // The remote-access stub answers every call with a state flow holding the feed; the third
    // argument is a default stub, so any call on it throws.
    val manager = ServiceManagerImpl(
      listOf(datalore), stub<RemoteApplicationsAccess> { _, _ -> MutableStateFlow(feed) }, stub(),
      stub<BackgroundTaskScheduler> { _, _ -> Unit }, scope,
    )
    // Connecting before the generator has seen the feed would test nothing, so this waits up to 5
    // s for the feed's description to show up in its info.
    withTimeout(5000) { datalore.info.first { it.description == "Notebooks" } }

    manager.connect("Datalore", DataloreServiceConfig)
    assertEquals(listOf("Datalore"), withTimeout(5000) { manager.serviceInstances.first { it.isNotEmpty() } }.map { it.id })
    assertTrue(storage.storage.value.dataloreConnected)
    // single() also checks that exactly one URL was opened on connect.
    assertTrue(opened.single().startsWith("https://www.jetbrains.com/datalore"))

    manager.disconnect("Datalore")
    // Disconnect works asynchronously, so this waits for the instance list to become empty before
    // the storage flag is checked.
    withTimeout(5000) { manager.serviceInstances.first { it.isEmpty() } }
    assertFalse(storage.storage.value.dataloreConnected)
    scope.cancel()
  }
}
