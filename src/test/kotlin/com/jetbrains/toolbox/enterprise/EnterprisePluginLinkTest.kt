package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannel
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.feed.PluginId
import java.net.URI
import java.util.zip.ZipInputStream
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test
import standin.ServiceStandIns

/** An install-plugin link's plugin is fetched from the organisation's server, for the tool's build and channel. */
class EnterprisePluginLinkTest {
    @Test
    fun `plugin archive url names the tool build and channels and serves the plugin`() {
        ServiceStandIns().use { server ->
            val config = TbeMachineConfigFactory.fromConfigData(URI(server.url + "/api/machine-config").toURL().readBytes())
            // The arguments are the tool's type, its build, its product code, the plugin id and
            // the requested channel; the null arguments are left unset.
            val url = assertNotNull(EnterprisePluginDownloadUrlResolver().resolveUrl(
                config, "IDEA-U", BuildNumber("241.1"), "IU", PluginId("org.demo"), null, EnterprisePluginChannel("EAP"), null))
            assertEquals("/api/plugins/org.demo/archive", url.encodedPath)
            // version joins the product code and the build with a dash: IU plus 241.1 gives
            // IU-241.1.
            assertEquals("IU-241.1", url.queryParameter("version"))
            // Stable is listed before the requested EAP channel, repeated as channel[] parameters.
            assertEquals(listOf("Stable", "EAP"), url.queryParameterValues("channel[]"))
            // A non-null first entry shows the response parses as a zip with at least one entry.
            ZipInputStream(url.toUrl().openStream()).use { assertNotNull(it.nextEntry) }
        }
    }
}
