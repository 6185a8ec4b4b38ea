package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.ssh.EndpointCreationResult
import com.jetbrains.toolbox.gateway.ssh.EndpointFactory
import com.jetbrains.toolbox.gateway.ssh.configImport.openssh.OpenSshImportedConfigsProviderImpl
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** An SSH environment is added from a typed connection string and imported from ~/.ssh/config. */
class SshEnvironmentsTest {
  @Test
  fun `a connection string becomes an endpoint`() {
    val result = assertIs<EndpointCreationResult.Success>(EndpointFactory.create("ssh -p 2222 -i /keys/id dev@localhost"))
    val endpoint = result.connectionInfo
    assertEquals(listOf("localhost", "2222", "dev"), listOf(endpoint.host, endpoint.port.toString(), endpoint.userName))
    assertEquals(listOf("/keys/id"), endpoint.privateKeyPaths)
    // Options beyond -p, -i and -F belong in an ssh_config file and are refused.
    assertIs<EndpointCreationResult.Failure>(EndpointFactory.create("ssh -o ProxyJump=gw dev@localhost"))
  }

  @Test
  fun `an unquoted Windows key path keeps single backslashes`() {
    val result = assertIs<EndpointCreationResult.Success>(EndpointFactory.create("ssh -i C:\\keys\\id dev@localhost"))
    // Off Windows the path is not absolute and is resolved under ~/.ssh.
    assertTrue(result.connectionInfo.privateKeyPaths!!.single().endsWith("C:\\keys\\id"))
  }

  @Test
  fun `hosts of the user's ssh config are imported`(@TempDir dir: Path) {
    val config = dir.toOkioPath() / "config"
    FileSystem.SYSTEM.write(config) { writeUtf8("Host box\n  HostName localhost\n  User dev\nHost *.example\n  User x\n") }

    val imported = OpenSshImportedConfigsProviderImpl(config.toString(), FileSystem.SYSTEM).importedSshConfigs.single().configs()
    val box = imported.single()
    assertEquals("box", box.alias())
    // ssh itself resolves the alias through the imported config file.
    assertEquals("box" to config.toString(), box.sshConnectionInfo().let { it.host to it.sshConfigPath })
  }
}
