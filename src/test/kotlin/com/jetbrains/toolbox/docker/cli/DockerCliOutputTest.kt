package com.jetbrains.toolbox.docker.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** G6: what `docker ps` and `docker inspect` print is read into container records (Env as a map, ports as "port/protocol"). */
class DockerCliOutputTest {
  @Test
  fun `docker output is decoded`() {
    val ps = """{"ID":"c1","Names":"demo","Status":"Up 2 minutes","Image":"x"}""".decodeAsDockerPsRecord()
    assertEquals("c1", ps.id)
    val inspect = """[{"Id":"c1","Image":"sha256:i","State":{"Status":"running","Running":true,"Paused":false,"Restarting":false},
      "Config":{"Env":["HOME=/root","DEVCONTAINER_CONFIG_PATH=/w/.devcontainer/devcontainer.json"],"Labels":{"com.intellij.devcontainer.id":"d1"}},
      "NetworkSettings":{"Ports":{"8080/tcp":[]}}}]""".decodeDockerInspectOutput().single()
    assertEquals("/w/.devcontainer/devcontainer.json", inspect.config.env["DEVCONTAINER_CONFIG_PATH"])
    assertEquals(true, inspect.state.isRunning)
    assertEquals(8080, inspect.networkSettings.ports.keys.single().port)
  }
}
