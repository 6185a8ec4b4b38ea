/*
 * Checks where agent and runtime downloads come from.
 * `DownloadableToolboxAgentDistributionProvider` and `JbrDistributionProvider` build their URLs
 * from a root in a system property and fetch only the ".sha256" file beside each archive through
 * the shared `DownloadManager` proxy. The proxy records every URL asked of `getAsync` in `asked`
 * and answers with a fixed checksum. The last test drives `DockerToolboxAgentDeployer` far enough
 * to see which OS and architecture it asks the runtime for.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.ImageInspectRecord
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import java.lang.reflect.Proxy
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import org.junit.jupiter.api.Test

/** The agent the SSH deploy installs is taken from the root that "toolbox.agent.downloadRoot" names. */
class AgentDistributionTest {
  /**
   * A method with no parameters gives the handler null arguments, which is mapped to an empty
   * array so `answer` can index safely.
   */
  private inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args -> answer(m.name, args ?: emptyArray()) } as T

  /**
   * Under JUnit's default per-method lifecycle, each test gets a new instance, so `asked` starts
   * empty in every test.
   */
  private val asked = mutableListOf<String>()
  /**
   * Any method other than `getAsync` fails `check` with an `IllegalStateException`. The body ends
   * with a trailing newline, which the providers must strip (see the `sha256` assertions).
   */
  private val session = fake<DownloadSession> { name, args ->
    check(name == "getAsync") { name }
    asked += args[0] as String
    DownloadResult.Downloaded(downloadedSize = 5) to "c0ffee\n".toByteArray()
  }
  /**
   * The manager only hands out `session`; any other call fails `check`.
   */
  private val manager = fake<DownloadManager> { name, _ -> check(name == "createSession") { name }; session }

  @Test
  fun `the agent and its checksum come from the configured root`() = runBlocking {
    System.setProperty("toolbox.agent.downloadRoot", "http://localhost:8123/agent/")
    // The file name is built from the root, the OS and arch, the build number and, with the last
    // argument false, the "-nojre" suffix: tbcli-linux-x64-2.8.1.52155-nojre.tar.gz.
    val info = DownloadableToolboxAgentDistributionProvider(manager, buildNumber = BuildNumber("2.8.1.52155"), jbrDistributionProvider = JbrDistributionProvider(manager))
      .getAgentDistribution(OS.Linux, Arch.X64, false)

    assertEquals(URI("http://localhost:8123/agent/tbcli-linux-x64-2.8.1.52155-nojre.tar.gz"), info?.url)
    // "c0ffee\n" is read as "c0ffee", without the newline.
    assertEquals("c0ffee", info?.sha256)
    // Only the checksum file is downloaded here; the archive itself is just returned as a URL.
    assertEquals(listOf("http://localhost:8123/agent/tbcli-linux-x64-2.8.1.52155-nojre.tar.gz.sha256"), asked)
  }

  /** The runtime a container deploy unpacks comes from "toolbox.jbr.downloadRoot", checked against the checksum file beside it. */
  @Test
  fun `the runtime and its checksum come from the configured root`() = runBlocking {
    // The root has no trailing slash, yet the URL below still has one between root and file name.
    System.setProperty("toolbox.jbr.downloadRoot", "http://localhost:8123/jbr")
    try {
      val info = JbrDistributionProvider(manager).getJbrDistribution(OS.Linux, Arch.X64)
      assertEquals(URI("http://localhost:8123/jbr/jbr-21.0.3-linux-x64-b509.11.tar.gz"), info?.url)
      assertEquals("c0ffee", info?.sha256)
      assertEquals(listOf("http://localhost:8123/jbr/jbr-21.0.3-linux-x64-b509.11.tar.gz.sha256"), asked)
    } finally {
      // Clearing the property keeps the root from leaking into other tests in the same JVM.
      System.clearProperty("toolbox.jbr.downloadRoot")
    }
  }

  /** A container deploy asks for the runtime of the image's architecture: docker's "arm64" is the ARM64 build. */
  @Test
  fun `an arm64 container gets the ARM64 runtime`() = runBlocking {
    // The image reports "arm64" and "linux", as the container engine names them.
    val image = object : ImageInspectRecord { override val architecture = "arm64"; override val os = "linux" }
    // Every call on the container record answers "sha256:i", including the image id that
    // `inspectImage` is then asked about.
    val container = fake<ContainerInspectRecord> { _, _ -> "sha256:i" }
    // Only container and image inspection are answered; any other engine call fails through
    // `error`.
    val docker = fake<DockerEngine> { name, _ -> when (name) { "inspectContainer" -> container; "inspectImage" -> image; else -> error(name) } }
    val runtimesAsked = mutableListOf<Pair<Any?, Any?>>()
    // The provider records the OS and arch of each runtime request and answers null to every call.
    val provider = fake<AgentDistributionProvider> { name, args -> if (name == "getJreDistribution") runtimesAsked += args[0] to args[1]; null }
    // `startAgent` is expected to fail with an `IllegalStateException`, since the provider answers
    // null and the engine proxy rejects other calls. The test only needs what was requested before
    // that.
    assertFailsWith<IllegalStateException> { DockerToolboxAgentDeployer(docker, provider, manager, FileSystem.SYSTEM).startAgent("c1", DeploymentSettings.default, false) }
    // There is exactly one runtime request, and "linux"/"arm64" map to `OS.Linux` and
    // `Arch.ARM64`.
    assertEquals(listOf<Pair<Any?, Any?>>(OS.Linux to Arch.ARM64), runtimesAsked)
  }
}
