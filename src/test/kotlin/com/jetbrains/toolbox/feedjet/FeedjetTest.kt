/*
 * Drives a feedjet link from `FeedjetManager.handle` through to an install request. The feed is
 * fetched over real HTTP from `FeedStandIn` with an `OkHttpClient` and decoded by the real
 * `ApplicationFeedJSONLoader`. The offered build is then handed to `InstallToolViewModelImpl`.
 * Both steps meet in one `UIGlobalStateManager`, whose state flow shows first the feedjet item and
 * then the licence dialog. The `accepted` flag and the `installs` counter are read and written by
 * proxy lambdas, so the test controls the licence answer and sees the install call.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.feed.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.feed.Capabilities
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs

/**
 * `jetbrains://toolbox/feedjet?url=` fetches a signed one-tool feed and puts its build up for
 * installing (the window's feedjet dialog); other toolbox links are not taken. Install asks for the
 * tool's licence agreement first and installs once it is accepted.
 */
class FeedjetTest {
    /**
     * Same idea as a name-only proxy: any call is answered from its method name alone.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @Test
    fun `a feedjet link offers its one tool for installing`() = runBlocking {
        val standIn = FeedStandIn().start()
        try {
            // Only `getHttpClient` is answered, so the download session is just a plain HTTP
            // client.
            val session = proxy<DownloadSession> { if (it == "getHttpClient") OkHttpClient() else null }
            val enterprise = proxy<ToolboxEnterpriseAccountProvider> { MutableStateFlow(null) }
            val loader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(emptyMap()),
                LinkUpdater(proxy<EnterpriseConfigManager> { MutableStateFlow(null) }, proxy<AccountManager> { listOf(enterprise) }))
            val ui = UIGlobalStateManager()
            // The `DownloadManager` proxy returns `session` for every call, whatever method is
            // asked.
            val feedjet = FeedjetManager(proxy<DownloadManager> { session }, proxy { null }, loader, proxy { null }, ui, proxy { null })

            // A toolbox link with another path is not claimed by the feedjet manager.
            assertFalse(feedjet.canHandle(URI("jetbrains://toolbox/internal/enable")))
            val link = URI("jetbrains://toolbox/feedjet?url=${standIn.baseUrl}/feedjet.xz.signed")
            feedjet.handle(link)
            // `handle` leaves the UI in a `FeedjetItem` state carrying the one offered tool build.
            val offered = assertIs<UIModalState.FeedjetItem>(ui.state.value).toolBuild
            assertEquals("demo-editor 10.5", "${offered.tool.applicationType} ${offered.build.id}")

            // The licence proxy reads `accepted` each time it is called, so changing the variable
            // later changes its answer.
            var accepted = false
            var installs = 0
            // Every call on the `ToolManager` proxy counts as an install, whatever the method.
            // `install` runs in this `runBlocking` scope.
            InstallToolViewModelImpl(offered, ui, proxy<ToolManager> { installs++; null }, UILicenseAgreementManager(ui, proxy { accepted }), this).install()
            // With `accepted` still false, the first non-Normal state must be the licence
            // agreement dialog.
            assertIs<UIModalState.LicenseAgreement>(withTimeout(5000) { ui.state.first { it !is UIModalState.Normal } })
            accepted = true
            // Setting `accepted` first and then returning the UI to Normal lets the waiting
            // install go on with an accepted licence.
            ui.updateState { UIModalState.Normal }
            // Polls every 10 ms, for up to 5 seconds, until the `ToolManager` proxy has seen a
            // call.
            withTimeout(5000) { while (installs == 0) delay(10) }
        } finally {
            standIn.stop()
        }
    }
}
