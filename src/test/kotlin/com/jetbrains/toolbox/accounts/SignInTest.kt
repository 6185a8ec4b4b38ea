/*
 * Runs the enterprise, SpaceAccountProviderImpl and JetBrainsAccountProviderImpl sign-in flows,
 * plus the IDE token hand-off, end to end against a ServiceStandIns HTTP server. Each flow uses an
 * OkHttp-backed DownloadSession, an in-memory SettingsManager and a file keychain. It opens the
 * provider's login address without following redirects and passes the Location link to the
 * provider's handle, as the browser step does. The tests then check the account, the stored token,
 * a refresh and removal on logout. One test only checks that KeychainImpl answers a read issued
 * during a pending update once the blocked backend is released.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.keychain.FileKeychainBackend
import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.accounts.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.accounts.enterprise.ToolboxEnterpriseTokenRefresher
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountTokenRefresher
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.accounts.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.space.SpaceDetailsProvider
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManagerImpl
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.MutableStateFlow
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlinx.serialization.json.JsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import standin.ServiceStandIns

/** Sign-in against the stand-in servers. */
class SignInTest {
    /** A plain OkHttp session: the program's own session class is not in the build yet (the spaceport test uses it too). */
    internal class Session : AbstractCoroutineContextElement(DownloadSession), DownloadSession {
        /**
         * One OkHttp client serves every call made through this session.
         */
        override val httpClient = OkHttpClient()
        /**
         * Executes synchronously and pairs a DownloadResult with the whole body. A 2xx reply gives
         * Downloaded with the body length, any other status gives Failed with its code, for
         * example a 404 gives Failed("HTTP 404", 404). The body is read before use closes the
         * response.
         */
        private fun call(r: Request.Builder) = httpClient.newCall(r.build()).execute().use {
            val body = it.body!!.bytes()
            (if (it.isSuccessful) DownloadResult.Downloaded(downloadedSize = body.size.toLong()) else DownloadResult.Failed("HTTP ${it.code}", it.code)) to body
        }
        /**
         * Only the URL and an optional Authorization header are applied; eTag and noCache have no
         * effect.
         */
        override suspend fun createNewRequest(url: String, authorization: String?, eTag: String?, noCache: Boolean) =
            Request.Builder().url(url).apply { authorization?.let { header("Authorization", it) } }
        /**
         * maxsize, progress and suppressAuthorizationError are ignored, so the whole body is read
         * whatever its size.
         */
        override suspend fun getAsync(url: String, maxsize: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean) =
            call(createNewRequest(url, authorization))
        /**
         * Sends params as a form-encoded body. The headers map and followRedirect are not applied,
         * so OkHttp's default of following redirects stays on.
         */
        override suspend fun post(url: String, params: Map<String, String>, headers: Map<String, String>, followRedirect: Boolean) =
            call(Request.Builder().url(url).post(FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()))
        /**
         * The JSON object is serialised with toString and posted as application/json; headers are
         * not applied here either.
         */
        override suspend fun post(url: String, body: JsonObject, headers: Map<String, String>, followRedirect: Boolean) =
            call(Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())))
        /**
         * Unlike the two posts, delete moves params into the query string and does apply the
         * headers.
         */
        override suspend fun delete(url: String, params: Map<String, String>, headers: Map<String, String>) =
            call(Request.Builder().url(url.toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build()).delete()
                .apply { headers.forEach { (k, v) -> header(k, v) } })
    }
    /**
     * updateSettings applies the transform to the current value and publishes the result, so the
     * JetBrainsAccountProviderImpl test can read the active account back from settings.
     */
    private val settings = object : SettingsManager {
        override val settings = MutableStateFlow(SelfSettings())
        override fun updateSettings(transform: (SelfSettings) -> SelfSettings) { settings.value = transform(settings.value) }
        override var proxyPassword = ""
        override var apiKeyHeaderValue = ""
    }
    /**
     * Only createSession is used by these flows and it returns a new Session on each call; the
     * members built on error throw IllegalStateException if read.
     */
    private val downloads = object : BasicDownloadManager {
        override suspend fun createSession(): DownloadSession = Session()
        override val fileDownloader get() = error("not used")
        override val downloadDirectory get() = error("not used")
        override suspend fun cleanupDownloadDirectory(isKeepCurrentSession: Boolean) = Unit
        override val networkDownloadTimeout get() = error("not used")
    }

    /** The scopes of an authorize address: its scope value decoded once, split at spaces. */
    private fun scopes(url: String) = URLDecoder.decode(Regex("[?&]scope=([^&]*)").find(url)!!.groupValues[1], Charsets.UTF_8).split(" ")

    /**
     * Bundles what the enterprise tests need after sign-in: the provider, its keychain-backed auth
     * manager and the config manager that holds the server address.
     */
    private class SignedIn(val provider: ToolboxEnterpriseAccountProviderImpl, val auth: KeychainAuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>, val configs: EnterpriseConfigManagerImpl)

    /**
     * Builds the enterprise stack in a fresh temp directory and returns only after handle has
     * processed the server's link.
     */
    private suspend fun signIn(server: ServiceStandIns, scope: CoroutineScope): SignedIn {
        val dir = kotlin.io.path.createTempDirectory("tbe").toOkioPath()
        val storage = EnterpriseMachineConfigStorage(dir / "admin.json", dir / "user.json", FileSystem.SYSTEM)
        // Seeds the user machine config with the server URL and a company name. The config is read
        // back through configs.config, whose value the !! in initiateLogin's argument requires to
        // be non-null.
        storage.saveUserConfig(TbeMachineConfigFactory.fromConfigData("""{"tbeServerUrl":"${server.url}","companyName":"Org"}""".toByteArray()))
        val configs = EnterpriseConfigManagerImpl(storage, scope)
        // Tokens go to a keychain.json in the same new directory, so every sign-in starts with an
        // empty keychain.
        val keychain = KeychainImpl(FileKeychainBackend((dir / "keychain.json").toFile()), scope)
        val auth = KeychainAuthManager("enterprise", keychain, ToolboxEnterpriseTokenRefresher(downloads, Clock.System), OAuthSecureToken.serializer(), Clock.System)
        // The same downloads manager serves the provider's code exchange and the refresher's token
        // requests, and both run on the caller's scope.
        val provider = ToolboxEnterpriseAccountProviderImpl(downloads, Clock.System, configs, ClientProvider(Clock.System, SecurityCodeProvider()), auth, scope)

        // The browser step: the server answers the login page with the jetbrains:// link a second launch hands over.
        val login = URI(provider.initiateLogin(configs.config.value!!.machineConfig, null)).toURL().openConnection() as HttpURLConnection
        // With redirects off, the connection keeps the server's redirect reply, so its Location
        // header can be read as the link.
        login.instanceFollowRedirects = false
        val link = URI(login.getHeaderField("Location"))
        assertTrue(provider.canHandle(link))
        provider.handle(link)
        return SignedIn(provider, auth, configs)
    }

    @Test
    fun `sign in through the browser link, token kept in the keychain and refreshed, sign out clears it`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        ServiceStandIns().use { server ->
            val signedIn = signIn(server, scope)
            val provider = signedIn.provider
            val auth = signedIn.auth
            // single() fails unless sign-in produced exactly one account.
            val account = provider.accounts.value.single()
            assertEquals("Stand-in User", account.fullName)
            // assertIs both checks that the lookup is Found and casts it, so the header can be
            // compared with the server's first token, "access-1".
            assertEquals("Bearer access-1", assertIs<LookupResult.Found<AuthToken>>(auth.get(account)).value.header)
            // A null previous token is passed, and the next line confirms through the server's
            // request log that a refresh POST was sent.
            assertIs<LookupResult.Found<AuthToken>>(auth.refreshAndGet(account, null))
            assertTrue("POST /api/login/refresh" in server.requests)
            provider.logout(account.id)
            // The pause gives logout's work on the scope time to finish before the account list
            // and the keychain are checked.
            delay(200)
            assertTrue(provider.accounts.value.isEmpty())
            assertIs<LookupResult.NotFound>(auth.get(account))
        }
        scope.cancel()
    }

    @Test
    fun `a keychain read that arrives while the stored token is being refreshed is answered`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        // Holds every backend read until counted down, so the first fetch stays inside getPassword
        // while the update and the second read are started.
        val release = CountDownLatch(1)
        val backend = object : KeychainBackend {
            override val name = "slow"
            override val isAvailable = true
            // This blocks the calling thread itself until release opens; setPassword discards the
            // secret, so nothing written can come back from getPassword.
            override fun getPassword(service: String, key: String): String { release.await(); return "old" }
            override fun setPassword(service: String, key: String, secret: String) {}
        }
        val keychain = KeychainImpl(backend, scope)
        val firstRead = async { keychain.fetchFromKeychain("account", "service") }
        // The 200 ms pauses fix the start order: first read, then update, then second read, all
        // before the backend is released.
        delay(200)
        val update = async { keychain.updateInKeychain("account", "service") { LookupResult.Found("new") } }
        delay(200)
        val secondRead = async { keychain.fetchFromKeychain("account", "service") }
        delay(200)
        release.countDown()
        // The second read starts after the update but gets the backend's "old", not the update's
        // "new". The 5 s timeout turns a read stuck behind the update into a failure instead of a
        // hang.
        assertEquals(LookupResult.Found("old"), withTimeout(5000) { secondRead.await() })
        assertEquals(LookupResult.Found("new"), update.await())
        // The first read's value is not checked; it is awaited so it completes before the scope is
        // cancelled.
        firstRead.await()
        scope.cancel()
    }

    /** An IDE's token request (the `--enterprise-auth-*` flags) is answered on its callback with the signed-in account's token. */
    @Test
    fun `IDE token request is answered on its callback`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        ServiceStandIns().use { server ->
            val signedIn = signIn(server, scope)
            // Only httpClient gets a real value; the two IDE server calls throw if reached.
            val responses = object : IntelliJResponseManager {
                override val httpClient = OkHttpClient()
                override suspend fun getDataFromIntelliJServer(toolInstance: ToolInstance, apiPath: String, testConnection: IdeConnection?) = error("not used")
                override suspend fun postNotificationToIntelliJServer(toolInstance: ToolInstance, apiPath: String, notification: IntelliJApiNotification) = error("not used")
            }
            // The unchecked cast widens the enterprise provider to AccountProvider<Account> so it
            // can be the only provider in the manager's list.
            @Suppress("UNCHECKED_CAST") val accounts = AccountManagerImpl(null, listOf(signedIn.provider as AccountProvider<Account>), scope, FileSystem.SYSTEM)
            val handOff = EnterpriseIntelliJAuthManagerImpl(accounts, signedIn.configs, downloads, settings, signedIn.configs, responses, emptyList(), Clock.System)
            // The IDE launches the app with the flags; the second launch hands the request to the running one.
            val flags = CommandLine(arrayOf("--enterprise-auth-token", "t", "--enterprise-auth-callback", server.url + "/ide/callback", "--enterprise-auth-callback-token", "cb-token"))
            // CommandLine parses the three flags into enterpriseAuthRequest, and the !! fails the
            // test if parsing gave null.
            handOff.handleCommand(flags.enterpriseAuthRequest!!)
            // Exactly one callback must be recorded, and its body must carry "access-1" as
            // accessToken with any spacing after the colon. On failure the message lists every
            // recorded callback.
            assertTrue(Regex(""""accessToken": *"access-1"""").containsMatchIn(server.callbacks.single()), server.callbacks.toString())
        }
        scope.cancel()
    }

    /** Space sign-in at a Space instance shows the account with its organisation. */
    @Test
    fun `Space sign-in through the browser link shows the account`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        ServiceStandIns().use { server ->
            val dir = kotlin.io.path.createTempDirectory("space").toOkioPath()
            // Refresh always answers NotFound, so the test relies only on the token from the code
            // exchange.
            val refresher = object : TokenRefresher<SpaceAccount, OAuthSecureToken> {
                override suspend fun refresh(account: SpaceAccount, previousToken: OAuthSecureToken) = LookupResult.NotFound("no refresh here")
            }
            val auth = KeychainAuthManager("space", KeychainImpl(FileKeychainBackend((dir / "keychain.json").toFile()), scope), refresher, OAuthSecureToken.serializer(), Clock.System)
            // Reports Initial and schedules nothing; the Space provider needs a refresher, but no
            // application refresh is checked here.
            val refreshes = object : ApplicationsRefresher {
                override val status = MutableStateFlow<ApplicationsRefreshStatus>(ApplicationsRefreshStatus.Initial)
                override val isRefreshing = MutableStateFlow(false)
                override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) = Unit
            }
            val space = SpaceAccountProviderImpl(ClientProvider(Clock.System, SecurityCodeProvider()), downloads, Clock.System, SpaceDetailsProvider, refreshes, auth, scope)
            val loginUrl = space.initiateLogin(server.url)
            // scopes decodes the address's scope parameter, so the check sees
            // "global:Rd.Workspaces.Create" in readable form, with the address itself shown on
            // failure.
            assertTrue("global:Rd.Workspaces.Create" in scopes(loginUrl), loginUrl)
            val login = URI(loginUrl).toURL().openConnection() as HttpURLConnection
            login.instanceFollowRedirects = false
            // Same browser step as in signIn: the Location of the redirect that is not followed is
            // the link handed to the provider.
            space.handle(URI(login.getHeaderField("Location")))
            val account = space.accounts.value.single()
            assertEquals("Stand-in Space", account.organizationName)
            // Found shows that the exchanged token was stored in the file keychain under this
            // account.
            assertIs<LookupResult.Found<AuthToken>>(auth.get(account))
        }
        scope.cancel()
    }

    /** Account sign-in: the redirect's code is exchanged with its PKCE verifier, the token kept in the keychain, sent to the licence service and refreshed when rejected. */
    @Test
    fun `account sign-in keeps the token in the keychain, refreshes it, sign out clears it`() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        ServiceStandIns().use { server ->
            System.setProperty("toolbox.jba.url", server.url)
            // A fresh preferences root keeps what IntellijPreferenceManager stores out of the real
            // user preferences.
            System.setProperty("java.util.prefs.userRoot", kotlin.io.path.createTempDirectory("prefs").toString())
            val file = kotlin.io.path.createTempDirectory("jba").resolve("keychain.json").toFile()
            val config = JetBrainsAccountConfig(settings, downloads, scope)
            // The unwrapped auth manager is kept so the test can query the keychain directly; the
            // provider receives it wrapped in CachingAuthManager.
            val auth = KeychainAuthManager("JetBrains Account", KeychainImpl(FileKeychainBackend(file), scope), JetBrainsAccountTokenRefresher(downloads, Clock.System, config), JetBrainsAccountSecureToken.serializer(), Clock.System)
            val jba = JetBrainsAccountProviderImpl(IntellijPreferenceManager(scope), config, settings, downloads, Clock.System, ClientProvider(Clock.System, SecurityCodeProvider()), CachingAuthManager(auth, false, scope), scope)
            val loginUrl = jba.initiateLogin(false)
            // These four scopes must be requested, and in exactly this order.
            assertEquals(listOf("offline_access", "openid", "r_assets", "r_ide_auth"), scopes(loginUrl))
            val login = URI(loginUrl).toURL().openConnection() as HttpURLConnection
            login.instanceFollowRedirects = false
            jba.handle(URI(login.getHeaderField("Location")))
            // The !! fails the test if handle left no active account.
            val account = jba.activeAccount.value!!
            assertEquals("Stand-in Account", account.fullName)
            // Sign-in also stores the account id as the active one through updateSettings, read
            // back here from the in-memory flow.
            assertEquals(account.id, settings.settings.value.jba.active)
            // The keychain file on disk must hold the refresh token, whose value from the server
            // starts with "jba-refresh-".
            assertTrue("jba-refresh-" in file.readText())
            // A request to jbaAssetsUrl goes through the provider's interceptor, and the server's
            // 200 reply below shows that the token it attached was accepted.
            val licences = OkHttpClient.Builder().addInterceptor(jba.interceptor).build().newCall(Request.Builder().url(config.jbaAssetsUrl).build()).execute()
            assertEquals(200, licences.use { it.code })
            // The interceptor's path on a 401: the rejected (cached) token is refreshed.
            val rejected = assertIs<LookupResult.Found<AuthToken>>(jba.authManager.get(account)).value
            // A different header shows that a new access token was fetched, not that the rejected
            // one came back from the cache.
            assertNotEquals(rejected.header, assertIs<LookupResult.Found<AuthToken>>(jba.authManager.refreshAndGet(account, rejected)).value.header)
            jba.logout(account.id)
            // Checked on the unwrapped auth, so the token must be gone from the keychain itself,
            // not just from the cache.
            assertIs<LookupResult.NotFound>(auth.get(account))
            System.clearProperty("toolbox.jba.url")
        }
        scope.cancel()
    }
}
