/*
 * Tests log archiving for remote development. A real RemoteDevLogArchiveCollectorImpl is driven
 * through LogCollectorImpl over a temporary logs folder. An environment file is read by
 * EnvironmentDescriptorProviderImpl. An agent's zip that arrives as multipart parts is repacked.
 * Environment, provider and manager are reflection proxies that answer by method name, so only the
 * getters the collector calls return data; every other getter returns null.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.FileUtilsImpl
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.common.io.Compressor
import com.jetbrains.toolbox.gateway.utils.DtoMappers.withMimeAndInputStream
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProviderImpl
import com.jetbrains.toolbox.environment.EnvironmentDescriptorSource
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.LogCollectorImpl
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.util.Base64
import java.util.zip.ZipOutputStream
import java.util.zip.ZipFile
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/** A plugin's log archive holds the app's logs (primary and secondary) and the provider's diagnostics. */
class RemoteDevLogArchiveTest {
  /**
   * Builds a proxy of T that answers by method name. The name is cut at the first '-', which
   * strips the suffix Kotlin adds to mangled names of functions that take or return inline
   * classes. hashCode returns 0 instead of going through answer, because a null result for a
   * primitive return type would throw.
   */
  private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { p, m, _ -> if (m.name == "hashCode") 0 else answer(m.name.substringBefore('-')) } as T

  @Test
  fun `the archive holds the collected logs`(@TempDir dir: Path) = runBlocking {
    // Only toolbox.log at the top level and toolbox.log under secondary should reach the archive;
    // other.txt must be left out.
    val logs = dir.resolve("logs").toFile().apply { resolve("secondary").mkdirs() }
    logs.resolve("toolbox.log").writeText("app log")
    logs.resolve("secondary/toolbox.log").writeText("agent log")
    logs.resolve("other.txt").writeText("not a log")
    val id = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box")
    // getRawInterfaces returns a flow that holds null.
    val environment = fake<DevEnvironment> { when (it) { "getId" -> id; "getRawInterfaces" -> MutableStateFlow(null); else -> null } }
    val diagnostics = object : DiagnosticInfoCollector {
      // The diagnostics collector writes ssh.txt into the folder it is given, and that file shows
      // up at the archive's root.
      override suspend fun collectAdditionalDiagnostics(logsRootFolder: Path) { logsRootFolder.resolve("ssh.txt").writeText("diag") }
    }
    val provider = fake<DevEnvironmentProvider> { when (it) { "getId" -> id.providerId.id; "getEnvironments" -> MutableStateFlow(listOf(environment)); "getDiagnosticInfoCollector" -> diagnostics; else -> null } }
    val manager = fake<DevEnvironmentManager> { if (it == "getProviders") MutableStateFlow(listOf(provider)) else null }
    val scope = CoroutineScope(Dispatchers.IO)
    // The three fake { null } arguments answer every call with null; FileUtilsImpl works under
    // dir/tmp on the same IO scope.
    val archiveCollector = RemoteDevLogArchiveCollectorImpl(FileSystem.SYSTEM, fake { null }, fake { null }, manager, fake { null },
      logs.toPath().toOkioPath(), "toolbox", FileUtilsImpl(dir.resolve("tmp").toOkioPath(), FileSystem.SYSTEM, scope))

    // collect receives the environment id box, which matches the fake environment's id.
    val archive = LogCollectorImpl(id.providerId, archiveCollector, scope).collect("box")

    // Reads every file entry into a map from name to text, so one assertion covers the archive's
    // full file list and contents.
    val entries = ZipFile(archive.toFile()).use { zip -> zip.entries().toList().filter { !it.isDirectory }.associate { it.name to zip.getInputStream(it).readBytes().decodeToString() } }
    // Entries are renamed: the top-level toolbox.log becomes Toolbox.log and secondary/toolbox.log
    // becomes secondary/Toolbox-Agent.log; an extra entry such as other.txt would fail the
    // comparison.
    assertEquals(mapOf("ssh.txt" to "diag", "Toolbox.log" to "app log", "secondary/Toolbox-Agent.log" to "agent log"), entries)
  }

  /** The environment file can forbid log collection; the descriptor the archive collector asks then says so. */
  @Test
  fun `the environment file forbids log collection`(@TempDir dir: Path) {
    val file = dir.resolve("environment.json").apply { writeText("""{"tools":{"allowLogCollection":false}}""") }
    val provider = EnvironmentDescriptorProviderImpl(EnvironmentDescriptorSource(file.toOkioPath(), FileSystem.SYSTEM))
    // descriptor is read straight after construction, so the file's value must already be loaded
    // at that point.
    assertEquals(false, provider.descriptor.value.tools.allowLogCollection)
  }

  /** The host's part of an environment's archive: the agent's zip (here its empty one) is repacked to its end. */
  @Test @Timeout(30)
  fun `the agent's log zip is repacked`() = runBlocking {
    // A ZipOutputStream closed with no entries produces an empty but valid zip.
    val agentZip = ByteArrayOutputStream().also { ZipOutputStream(it).close() }.toByteArray()
    // The parts arrive in the order a multipart blob uses: a begin part with the MIME type, one
    // Base64 part, then the end marker.
    val parts = flowOf(MultipartBlobDto.BeginDto("application/zip"), MultipartBlobDto.PartDto(Base64.getEncoder().encodeToString(agentZip)), MultipartBlobDto.EndDto)
    // addAllFromZip copies the stream's entries under Host; the 30-second timeout makes a read
    // that never reaches the end fail the test.
    Compressor.Zip(ByteArrayOutputStream()).use { zip -> parts.withMimeAndInputStream { _, stream -> zip.addAllFromZip(stream, "Host") } }
  }
}
