/*
 * Decodes the feed served at FeedStandIn's URL into a tool map and hands it to
 * FeedLicenseInfoProvider. After a short delay it builds LicenseInfoProviderImpl over that
 * provider and a file-backed cache, then waits on the resulting licence collection. The delay
 * between the two steps creates the late-start case that the class comment describes. The finally
 * block shuts down both the scope and the server, even when an assertion fails.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultApplicationQuality
import com.jetbrains.toolbox.feed.MaxApplicationMajorVersion
import com.jetbrains.toolbox.feed.RawFeedV1Decoder
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.tools.model.licensing.ToolId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * A tool the feed marks free for non-commercial use shows that licence, also when the
 * licence collection starts after the feed's licences came out; a paid tool shows none.
 */
class FeedLicenseTest {
    @Test
    fun `free tools of the feed get the non-commercial licence`(@TempDir dir: File) = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val standIn = FeedStandIn().start()
        try {
            // Every feed item becomes a ToolBuild with the default quality and the maximum major
            // version; associate keeps the last tool for each application type.
            val tools = RawFeedV1Decoder().decode(URI(standIn.feedUrl).toURL().openStream()).result.feedItems
                .map { ToolBuild.of(it, null, DefaultApplicationQuality, MaxApplicationMajorVersion).tool }
                .associate { it.applicationType to ToolWithVersions(it, emptyList(), emptySet()) }
            // The provider sees a fixed snapshot of the available tools, stamped with the current
            // time.
            val feedLicences = FeedLicenseInfoProvider(MutableStateFlow(AvailableTools(tools, false, Clock.System.now())), scope)
            // Gives the provider time to publish its licences before the collection below exists,
            // which is the late-start case under test.
            delay(300)
            // Every ImageManager call returns null.
            val imageManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageManager::class.java)) { _, _, _ -> null } as ImageManager
            // Licences persist to licenses.json in the temp directory, as a map from LicenseSource
            // to a list of LicenseInfo that starts empty.
            val cache = CacheManagerFactoryImpl(FileSystem.SYSTEM, imageManager, StandardPaths, scope).create(dir.resolve("licenses.json").toOkioPath(),
                MapSerializer(LicenseSource.serializer(), ListSerializer(LicenseInfo.serializer())), emptyMap())
            // The feed provider is the only licence source.
            val licences = LicenseInfoProviderImpl(listOf(feedLicences), cache, Clock.System, scope).licenseCollection

            // One instant is shared by every lookup, so all three checks test validity at the same
            // moment.
            val now = Clock.System.now()
            // The first emissions may not yet contain the feed's licences, so the test waits, for
            // up to 5 s, until demo-editor has a licence valid now.
            val editor = withTimeout(5_000) { licences.first { it.filter(ToolId(ApplicationType("demo-editor"))).best(now) != null } }
            assertEquals(LicenseType.NON_COMMERCIAL, editor.filter(ToolId(ApplicationType("demo-editor"))).best(now)?.type)
            // demo-ide gets no licence, so the lookup returns null.
            assertNull(editor.filter(ToolId(ApplicationType("demo-ide"))).best(now))
        } finally {
            scope.cancel()
            standIn.stop()
        }
    }
}
