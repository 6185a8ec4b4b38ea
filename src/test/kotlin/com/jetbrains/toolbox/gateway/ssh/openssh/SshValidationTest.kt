package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.openssh.openSshModule
import com.jetbrains.toolbox.opensshAskpass.AskpassService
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
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** G2: a failed SSH check names the ssh client's error (here: connection refused), not only its exit code. */
class SshValidationTest {
  private inline fun <reified T> fake(): T = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

  @Test
  fun `a refused connection is reported as refused`() = runBlocking {
    val freePort = ServerSocket(0).use { it.localPort }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val factory = koinApplication { modules(openSshModule, module { single { FileSystem.SYSTEM }; single { scope } }) }.koin.get<OpenSshFactory>()
    val info = object : SshConnectionInfo {
      override val host = "localhost"
      override val port = freePort
      override val userName = "nobody"
      override val askpassExecutable = "/bin/false"
    }
    val askpass = object : AskpassService {
      override val askpassExecutablePath = "/bin/false"
      override val environment = emptyMap<String, String>()
    }
    val connection = OpenSshConnection(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box"), MutableStateFlow("ssh"), info, askpass,
      SshAuthenticationManager(fake(), SshPasswordStore(fake()), scope), SshConnectionInfoPreprocessor(FileSystem.SYSTEM), factory, fake(),
      FileSystem.SYSTEM, null, scope)

    assertEquals(listOf(SshValidationFailure.SimpleValidationFailures.CONNECTION_REFUSED), connection.validate())
    scope.cancel()
  }
}
