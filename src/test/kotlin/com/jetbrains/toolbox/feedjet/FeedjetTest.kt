package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.standin.FeedStandIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs

/**
 * T11: `jetbrains://toolbox/feedjet?url=` fetches a signed one-tool feed and puts its build up for
 * installing (the window's feedjet dialog); other toolbox links are not taken.
 */
class FeedjetTest {
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @Test
    fun `a feedjet link offers its one tool for installing`() = runBlocking {
        val standIn = FeedStandIn().start()
        try {
            val session = proxy<DownloadSession> { if (it == "getHttpClient") OkHttpClient() else null }
            val enterprise = proxy<ToolboxEnterpriseAccountProvider> { MutableStateFlow(null) }
            val loader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(emptyMap()),
                LinkUpdater(proxy<EnterpriseConfigManager> { MutableStateFlow(null) }, proxy<AccountManager> { listOf(enterprise) }))
            val ui = UIGlobalStateManager()
            val feedjet = FeedjetManager(proxy<DownloadManager> { session }, proxy { null }, loader, proxy { null }, ui, proxy { null })

            assertFalse(feedjet.canHandle(URI("jetbrains://toolbox/internal/enable")))
            val link = URI("jetbrains://toolbox/feedjet?url=${standIn.baseUrl}/feedjet.xz.signed")
            feedjet.handle(link)
            val offered = assertIs<UIModalState.FeedjetItem>(ui.state.value).toolBuild
            assertEquals("demo-editor 10.5", "${offered.tool.applicationType} ${offered.build.id}")
        } finally {
            standIn.stop()
        }
    }
}
