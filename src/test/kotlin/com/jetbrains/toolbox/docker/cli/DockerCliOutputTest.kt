/*
 * Checks how docker CLI output is read. A ps JSON line becomes a record, and an inspect JSON array
 * becomes records with Env as a map and port keys as port numbers. A listing through DockerCli is
 * fed by a proxy ProcessRunner that plays two ps lines.
 */
package com.jetbrains.toolbox.docker.cli

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import java.lang.reflect.Proxy
import kotlinx.coroutines.GlobalScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** What `docker ps` and `docker inspect` print is read into container records (Env as a map, ports as "port/protocol"). */
class DockerCliOutputTest {
  @Test
  fun `docker output is decoded`() {
    val ps = """{"ID":"c1","Names":"demo","Status":"Up 2 minutes","Image":"x"}""".decodeAsDockerPsRecord()
    assertEquals("c1", ps.id)
    val inspect = """[{"Id":"c1","Image":"sha256:i","State":{"Status":"running","Running":true,"Paused":false,"Restarting":false},
      "Config":{"Env":["HOME=/root","DEVCONTAINER_CONFIG_PATH=/w/.devcontainer/devcontainer.json"],"Labels":{"com.intellij.devcontainer.id":"d1"}},
      "NetworkSettings":{"Ports":{"8080/tcp":[]}}}]""".decodeDockerInspectOutput().single()
    // Env entries of the form NAME=value become map entries, so the key DEVCONTAINER_CONFIG_PATH
    // reads back the path.
    assertEquals("/w/.devcontainer/devcontainer.json", inspect.config.env["DEVCONTAINER_CONFIG_PATH"])
    assertEquals(true, inspect.state.isRunning)
    // "8080/tcp" becomes a key whose port is 8080, and an empty list of host bindings still keeps
    // the key.
    assertEquals(8080, inspect.networkSettings.ports.keys.single().port)
  }

  @Test
  fun `docker ps listing two containers gives two records`() {
    // Every ProcessRunner call is handled alike: the fourth argument is cast to a line-by-line
    // handler, fed two ps lines, and the call returns null. The cast fails if listContainers
    // passes something else in that position.
    val processes = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ProcessRunner::class.java)) { _, _, args ->
      (args[3] as ProcessOutputHandler.ReadLineByLine).apply {
        read("""{"ID":"c1","Names":"one","Status":"Up","Image":"x"}""")
        read("""{"ID":"c2","Names":"two","Status":"Up","Image":"x"}""")
      }
      null
    } as ProcessRunner
    // Each line must become one record, kept in the order c1, c2.
    assertEquals(listOf("c1", "c2"), DockerCli(processes, GlobalScope).listContainers(true, emptyList()).map { it.id })
  }
}
