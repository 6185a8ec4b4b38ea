/*
 * Runs OpenSshConnection.validate against real processes: the system ssh against a closed local
 * port, and a shell script, passed as the ssh executable, whose login is refused. withConnection
 * builds a fresh Koin application with openSshModule for each test and passes the connection to
 * the test block. SshPasswordStore wraps whichever keychain the test supplies, so password writes
 * reach that keychain and can be recorded.
 */
package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.openssh.openSshModule
import com.jetbrains.toolbox.opensshAskpass.AskpassService
import java.io.File
import java.lang.reflect.Proxy
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import org.junit.jupiter.api.Test
import org.koin.core.parameter.parametersOf
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** A failed SSH check names the ssh client's error (here: connection refused), not only its exit code; a wrong password is forgotten. */
class SshValidationTest {
  /**
   * Every call on this proxy returns null, including hashCode and equals, which throw because
   * their return types are primitive.
   */
  private inline fun <reified T> fake(): T = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

  /** The factory is resolved per test: Koin keeps a module's singletons in the module object, so a shared one would keep an earlier (cancelled) scope. */
  private fun withConnection(ssh: String, info: SshConnectionInfo, keychain: Keychain, block: suspend (OpenSshConnection) -> Unit) = runBlocking<Unit> {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // FileSystem and this scope are registered alongside openSshModule so that its definitions can
    // resolve them.
    val koin = koinApplication { modules(openSshModule, module { single { FileSystem.SYSTEM }; single { scope } }) }.koin
    // The factory passes its seven arguments to Koin as parameters, and Koin builds each instance
    // from openSshModule.
    val factory = OpenSshFactory { a, b, c, d, e, f, g -> koin.get { parametersOf(a, b, c, d, e, f, g) } }
    val askpass = object : AskpassService {
      // /bin/false exits with failure and prints nothing, so askpass never supplies a password.
      override val askpassExecutablePath = "/bin/false"
      override val environment = emptyMap<String, String>()
    }
    block(OpenSshConnection(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box"), MutableStateFlow(ssh), info, askpass,
      SshAuthenticationManager(fake(), SshPasswordStore(keychain), scope), SshConnectionInfoPreprocessor(FileSystem.SYSTEM), factory, fake(),
      FileSystem.SYSTEM, null, scope))
    scope.cancel()
  }

  @Test
  fun `a refused connection is reported as refused`() {
    // Binding port 0 picks a free port, and closing the socket at once leaves nothing listening
    // there, so the connection attempt is refused.
    val freePort = ServerSocket(0).use { it.localPort }
    val info = object : SshConnectionInfo {
      override val host = "localhost"
      override val port = freePort
      override val userName = "nobody"
      override val askpassExecutable = "/bin/false"
    }
    // validate must report exactly one failure, CONNECTION_REFUSED.
    withConnection("ssh", info, fake()) { assertEquals(listOf(SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED), it.validate()) }
  }

  /** ssh's "Permission denied, please try again." (a wrong password) forgets the stored password, so the next prompt asks the user. */
  @Test
  fun `a failed authentication forgets the stored password`() {
    // deleteOnExit removes the script when the JVM exits; the script must be executable to run as
    // the ssh command.
    val ssh = File.createTempFile("ssh", ".sh").apply { deleteOnExit(); setExecutable(true) }
    // The script answers -V with a version line on stderr and -G with no output; any other call
    // prints the wrong-password message, waits one second and exits with 255.
    ssh.writeText("#!/bin/sh\ncase \"\$1\" in -V) echo OpenSSH_9.2p1 >&2;; -G) ;; *) echo 'Permission denied, please try again.' >&2; sleep 1; exit 255;; esac\n")
    val written = mutableListOf<String>()
    // Records each writeToKeychainBlocking call as key=value; every call returns null.
    val keychain = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Keychain::class.java)) { _, m, a ->
      if (m.name == "writeToKeychainBlocking") written += a[0] as String + "=" + a[1]; null } as Keychain
    val info = object : SshConnectionInfo {
      override val host = "localhost"
      override val port = 22
      override val userName = "nobody"
    }
    withConnection(ssh.path, info, keychain) { it.validate() }
    // Exactly one write is expected, to the key for provider ssh and environment box, with nothing
    // after the equals sign.
    assertEquals(listOf("GATEWAY_SSH_PASSWORD_ssh_box="), written)
  }
}
