package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import standin.ServiceStandIns

/** An organisation is joined from a config file and from a link's config, and left again. */
class EnterpriseJoinTest {
    @Test
    fun `join from config file, from the server's config, then leave`() = runBlocking {
        ServiceStandIns().use { server ->
            val dir = kotlin.io.path.createTempDirectory("tbe").toOkioPath()
            val userConfig = dir / "user" / "tbe-config.json"
            FileSystem.SYSTEM.createDirectories(userConfig.parent!!)
            FileSystem.SYSTEM.write(userConfig) { writeUtf8("""{"tbeServerUrl":"${server.url}","companyName":"From File"}""") }
            val storage = EnterpriseMachineConfigStorage(dir / "admin" / "tbe-config.json", userConfig, FileSystem.SYSTEM)
            // The test's runBlocking scope is handed to the manager, so any coroutines it starts
            // must end before runBlocking returns.
            val manager = EnterpriseConfigManagerImpl(storage, this)
            // The manager is read straight after construction with no wait, so the file must be
            // loaded when the manager is built.
            assertEquals("From File", manager.config.value?.machineConfig?.companyName)

            val fromServer = TbeMachineConfigFactory.fromConfigData(URI(server.url + "/api/machine-config").toURL().readBytes())
            manager.acceptConfigFromLink(ToolboxEnterpriseMachineConfigSuggestion(fromServer))
            // Accepting writes the server's config into the user file and overwrites the company
            // name read from the file earlier.
            assertEquals("Stand-in Org", storage.readUserConfig()?.companyName)

            // After leaving, both the in-memory config and the user file read back as null.
            manager.leaveOrganization()
            assertNull(manager.config.value)
            assertNull(storage.readUserConfig())
        }
    }
}
