/*
 * Checks that the remote feed follows the internal feed-source setting when that setting names a
 * feed file. The `stub` proxies answer by getter name, which is how `RemoteApplications` and
 * `FeedLocationProvider` read the settings flow, the enterprise config and the account list.
 * Changing `settings.value` between the two `updateRemoteFeed` calls sends the second refresh to
 * another path.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.standin.FeedStandIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import kotlin.test.assertEquals

/**
 * With the internal feed source FILE, a refresh replaces the (bundled) feed with the named file's
 * tools; a path that names no file gives an empty feed.
 */
class FeedSourceTest {
    /**
     * Every call on the proxy, including `hashCode` and `toString`, goes to `answer` with only the
     * method name; the arguments are ignored. A method with a primitive return type must not be
     * answered with null, since `Proxy` rejects that.
     */
    private inline fun <reified T> stub(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @Test
    fun `the FILE feed source loads the named feed file`(@TempDir dir: File) = runBlocking {
        // The feed file holds the JSON from `FeedStandIn().feedJson()`, so the expected tool list
        // matches that feed's items in order.
        val file = dir.resolve("stand-in.feed").apply { writeText(FeedStandIn().feedJson()) }
        // A `MutableStateFlow` lets the test switch the path later while the same
        // `SettingsManager` proxy keeps handing out this flow.
        val settings = MutableStateFlow(SelfSettings(internal = InternalSettings(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = file.path)))
        // Kotlin's `settings` property reaches the proxy as the method name "getSettings".
        val settingsManager = stub<SettingsManager> { if (it == "getSettings") settings else null }
        // With no organisation config and no active enterprise account, the `LinkUpdater` is built
        // on empty flows.
        val noOrganisation = stub<EnterpriseConfigManager> { if (it == "getConfig") MutableStateFlow(null) else null }
        val noEnterpriseAccount = stub<ToolboxEnterpriseAccountProvider> { if (it == "getActiveAccount") MutableStateFlow(null) else null }
        val accounts = stub<AccountManager> { if (it == "getProviders") listOf(noEnterpriseAccount) else null }
        val linkUpdater = LinkUpdater(noOrganisation, accounts)
        // `RemoteApplications` and its `FeedLocationProvider` share `settingsManager`, so both see
        // the FILE source. Collaborators given `stub { null }` answer null to every call.
        val remote = RemoteApplications(stub { null }, emptyList(), FeedLocationProvider("u", "m", accounts, settingsManager, stub { null }, linkUpdater),
            Capabilities(emptyMap()), linkUpdater, stub { null }, stub { null }, ApplicationFeedJSONLoader(SignatureManager(), Capabilities(emptyMap()), linkUpdater), settingsManager)

        remote.updateRemoteFeed(null)
        // `demo-ide` appears twice because the file lists two items of that type; the assertion
        // checks order and duplicates too.
        assertEquals(listOf("demo-ide", "demo-ide", "demo-editor"), remote.remoteFeed.value.feedItems.map { it.applicationType.value })

        // The new path names no file in the TempDir.
        settings.value = SelfSettings(internal = InternalSettings(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = dir.resolve("none.feed").path))
        remote.updateRemoteFeed(null)
        // A missing file leaves an empty item list rather than the earlier feed, and the refresh
        // throws nothing.
        assertEquals(emptyList(), remote.remoteFeed.value.feedItems)
    }
}
