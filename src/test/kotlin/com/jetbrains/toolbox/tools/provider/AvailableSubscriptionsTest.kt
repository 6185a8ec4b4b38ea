/*
 * Follows feed data through AvailableSubscriptionsProviderImpl into
 * SubscriptionOverviewViewModelImpl. The feed is a MutableStateFlow that the provider reads
 * through a FeedProvider proxy. The test starts it empty and reads the placeholder name, then sets
 * a feed holding Rider and waits for the provider's state to show it. The view model built from
 * the resulting DUL entry is then checked for name, in-app access, install flag and online access.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry
import com.jetbrains.toolbox.ui.ImageIdCache
import com.jetbrains.toolbox.viewmodel.tools.impl.SubscriptionOverviewViewModelImpl
import java.lang.reflect.Proxy
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/** The Subscription screen: the feed's tools fill the packs' entries, and the overview's view model shows them. */
class AvailableSubscriptionsTest {
  /**
   * The proxy is defined in the test class's loader. onCall gets the method name and the raw
   * arguments, which are null for methods without parameters.
   */
  private inline fun <reified T> stub(crossinline onCall: (String, Array<Any?>?) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args -> onCall(m.name, args) } as T

  @Test
  fun `feed tools fill the dotUltimate overview`() = runBlocking {
    val scope = CoroutineScope(Dispatchers.Default)
    val feed = MutableStateFlow(FeedV2WithSource(emptyList(), emptyList(), FeedSource("empty"), emptyMap()))
    // Every FeedProvider call returns the same flow, so later writes to feed reach the provider.
    val feedProvider = stub<FeedProvider> { _, _ -> feed }
    // ImageId and DataUrl are value classes: the JVM methods take and give their strings.
    val imageManager = stub<ImageManager> { name, args -> if (name.startsWith("convert")) "icon:" + args!![0] else error(name) }
    // ImageIdCache hands back its first argument unchanged.
    val imageCache = stub<ImageIdCache> { _, args -> args!![0] }
    val provider = AvailableSubscriptionsProviderImpl(feedProvider, imageManager, scope, imageCache)
    // Before the feed has any tool, the second category of the second subscription shows the name
    // Unknown Tool.
    assertEquals("Unknown Tool", provider.state.value[1].overview.toolCategories[1].tools.single().name)

    val rider = Tool(ToolEntry.registry.rider, "Rider", DataUrl("rider"), description = "", homeUrl = "", toolVersions = emptyList(), patches = emptyList())
    feed.value = FeedV2WithSource(listOf(rider), emptyList(), FeedSource("test"), emptyMap())
    // Waits up to 5 seconds for the provider to react to the new feed value.
    val dul = withTimeout(5000) { provider.state.first { it[1].overview.toolCategories[1].tools.single().name == "Rider" } }[1]
    assertEquals(SubscriptionId.registry.DUL, dul.id)
    // DataUrl("rider") passes through the convert proxy and becomes icon:rider.
    assertEquals(ImageId("icon:rider"), dul.overview.toolCategories[1].tools.single().icon)
    // The first category's icon lacks the icon: prefix, so it did not pass through the
    // ImageManager proxy.
    assertEquals(ImageId("AI Assistant"), dul.overview.toolCategories[0].tools.single().icon)

    // getOrderedTools gives no tools, which is why Rider shows as not installed below. Any other
    // ToolStateManager call fails through error.
    val toolStateManager = stub<ToolStateManager> { name, _ -> if (name == "getOrderedTools") MutableStateFlow(emptyList<Any>()) else error(name) }
    // create returns null in some cases; !! makes such a null fail the test.
    val state = SubscriptionOverviewViewModelImpl.create(dul, toolStateManager, scope)!!.state.value
    assertEquals("dotUltimate Pack", state.name)
    val riderEntry = state.toolCategories[1].tools.single()
    assertEquals("Rider", (riderEntry.overviewAccess as OverviewAccess.InApp).toolName)
    assertEquals(false, riderEntry.isInstalled)
    // The fourth category's single tool is reached online, not in the app.
    assertIs<OverviewAccess.Online>(state.toolCategories[3].tools.single().overviewAccess)
    scope.cancel()
  }
}
