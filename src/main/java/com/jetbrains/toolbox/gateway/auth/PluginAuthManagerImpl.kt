/*
 * Connects the generic plugin auth API to the shared account provider and keeps the accounts as
 * JSON in one file. On construction, one coroutine loads the file into the provider and then
 * rewrites the file each time the provider's account list changes. A second coroutine forwards
 * login and logout events to the public events flow. A mutex keeps file reads and writes in order,
 * and a flag prevents a failed read from being followed by an empty save that would wipe the file.
 * Token, login and URI calls go to the provider inside a download-manager session, with internal
 * exceptions translated to API ones.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.AccountWithStatus
import com.jetbrains.toolbox.api.core.auth.AuthEvent
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.api.core.auth.LoginException
import com.jetbrains.toolbox.api.core.auth.NetworkException
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.withSession
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Only LoggedIn and LoggedOut become public events; every other kind maps to null and is dropped
 * by the transform in init. The when has no else branch, so each new event subtype needs a branch
 * here.
 */
fun com.jetbrains.toolbox.accounts.AuthEvent.toPluginAuthEvent(): AuthEvent? {
    return when (this) {
        is com.jetbrains.toolbox.accounts.AuthEvent.LoggedIn -> {
            AuthEvent(
                accountId = this.account.id,
                status = AuthEvent.Type.LOGIN,
            )
        }
        is com.jetbrains.toolbox.accounts.AuthEvent.LoggedOut -> {
            AuthEvent(
                accountId = this.account.id,
                status = AuthEvent.Type.LOGOUT,
            )
        }
        is com.jetbrains.toolbox.accounts.AuthEvent.MalformedToken -> null
        is com.jetbrains.toolbox.accounts.AuthEvent.Rejected -> null
        is com.jetbrains.toolbox.accounts.AuthEvent.ExtraAccountsRemoved -> null
    }
}

/**
 * Exposes the plugin's own account and the wrapper's expired flag, leaving out the timestamps.
 */
fun <A : Account> PluginAccountWrapper<out A>.toAccountWithStatus(): AccountWithStatus<A>  {
    return AccountWithStatus(
        account = this.javaPluginAccount,
        expired = this.expired,
    )
}

fun PluginSecureToken.toExternal() = PluginTokenWrapper(this.authorizationHeader)

class PluginAuthManagerImpl<A : Account, LoginConfiguration>(
        private val accountProvider: PluginAccountProviderImpl<A, LoginConfiguration>,
        private val clazz: Class<A>,
        private val accountsPath: Path,
        private val fileSystem: FileSystem,
        private val accountSerializer: KSerializer<A>,
        private val downloadManager: DownloadManager,
        private val coroutineScope: CoroutineScope
) : PluginAuthManager<A, LoginConfiguration> {
    // With no replay or buffer, emit suspends until every current subscriber has taken the event,
    // and an event emitted while nobody is subscribed is lost.
    override val events: MutableSharedFlow<AuthEvent> = MutableSharedFlow()

    // Lenient decoding that ignores unknown keys lets files with extra or loosely formatted fields
    // still load; A's serializer is registered contextually for the generic account field.
    private val accountJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        encodeDefaults = true

        serializersModule = SerializersModule { contextual(clazz.kotlin, accountSerializer) }
    }

    // Held around both load and store, so a store cannot interleave with the initial read.
    private val accountFileMutex = Mutex()

    /**
     * Set when the accounts file could not be read or decoded, so it is not overwritten with an empty list.
     */
    private var accountsFileUnreadable = false

    init {
        // Collection starts only after loadAccounts returns; collectLatest cancels the handling of
        // a list that is still running when a newer list arrives.
        coroutineScope.launch {
            loadAccounts()
            accountProvider.accounts.collectLatest {
                // An unreadable file is not overwritten with an empty list, only with accounts added since
                if (accountsFileUnreadable && it.isEmpty()) return@collectLatest
                // After one non-empty list, or when the file was readable, later empty lists are
                // written, so logging out of every account empties the file.
                accountsFileUnreadable = false
                // persist every change of the account list
                storeAccounts(it)
            }
        }
        // UNDISPATCHED runs the block in the caller up to its first suspension, so the
        // subscription to authEvent exists before the constructor returns.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            accountProvider.authEvent
                    .transform { authEvent ->
                        authEvent.toPluginAuthEvent()?.let { emit(it) }
                    }
                    .collectLatest {
                        events.emit(it)
                    }
        }
    }

    @Serializable
    private data class AccountsJson<A: Account>(val accounts: List<PluginAccountWrapper<A>> = emptyList())

    // A missing file or empty text gives an empty list without setting the flag; any read or
    // decode failure is logged, sets accountsFileUnreadable and also gives an empty list.
    private fun loadAccountsJson(): AccountsJson<A> {
        return try {
            if (!fileSystem.exists(accountsPath)) {
                AccountsJson()
            } else {
                val json = fileSystem.source(accountsPath).buffer().use { bufferedSource ->
                    bufferedSource.readUtf8()
                }

                if (json.isEmpty()) AccountsJson()
                else {
                    accountJson.decodeFromString<AccountsJson<A>>(AccountsJson.serializer(accountSerializer), json)
                }
            }
        } catch (e: Exception) {
            Logger.warn(e, "Failed to load user accounts")
            accountsFileUnreadable = true
            AccountsJson()
        }
    }

    private suspend fun loadAccounts() {
        accountFileMutex.withLock {
            val accountsJson = loadAccountsJson()
            val accounts = accountsJson.accounts
            accountProvider.tryLoadAccounts(accounts)
        }
    }

    // An empty list with no file on disk writes nothing, so no file is created just to hold zero
    // accounts; otherwise the whole list is encoded and replaces the file's contents. Failures are
    // logged, not thrown.
    suspend fun storeAccounts(accounts: List<PluginAccountWrapper<A>>) {
        try {
            accountFileMutex.withLock {
                if (accounts.isEmpty() && !fileSystem.exists(accountsPath)) {
                    Logger.info(
                        "No accounts exist and accounts file is empty"
                    )
                    return
                } else {
                    Logger.info(
                        "Storing accounts: ${
                            accounts.joinToString {
                                "[${it::class.simpleName}] ${it.id}"
                            }
                        }"
                    )
                }

                val json = accountJson.encodeToString(AccountsJson.serializer(accountSerializer), AccountsJson(accounts))

                fileSystem.sink(accountsPath, mustCreate = false).buffer().use { sink ->
                    sink.writeUtf8(json)
                }
            }
        } catch (e: Exception) {
            Logger.warn(e, "Failed to store user accounts")
        }
    }

    // Each read builds a new snapshot of the provider's current list.
    override val accountsWithStatus: List<AccountWithStatus<A>>
        get() = accountProvider.accounts.value.map { it.toAccountWithStatus() }.toMutableList()

    override fun initiateLogin(loginConfiguration: LoginConfiguration): String {
        return accountProvider.initiateLogin(loginConfiguration)
    }

    fun getAccountWithStatus(accountId: String): AccountWithStatus<A>? {
        return accountProvider.getAccount(accountId)?.toAccountWithStatus()
    }

    // Returns at once; the logout runs later in coroutineScope, and the caller cannot wait for it
    // to finish.
    override fun logout(accountId: String) {
        coroutineScope.launch {
            accountProvider.logout(accountId)
        }
    }

    // getAuth runs inside a download-manager session; connectivity and login-required failures are
    // rethrown as the API's NetworkException and LoginException, and other exceptions pass through
    // unchanged.
    override suspend fun getToken(accountId: String, forceRefresh: Boolean): OAuthToken {
        return try {
            downloadManager.withSession {
                PluginTokenWrapper(
                    accountProvider.getAuth(accountId, forceRefresh).header)
            }
        } catch (e: NetworkConnectivityException) {
            throw NetworkException(e)
        } catch (e: LoginRequiredException) {
            throw LoginException(e)
        }
    }

    fun canHandle(uri: URI): Boolean {
        return accountProvider.canHandle(uri)
    }

    suspend fun handle(uri: URI) {
        downloadManager.withSession {
            accountProvider.handle(uri)
        }
    }

    // Uses the same session wrapping as getToken, but without exception translation.
    override suspend fun login(authConfig: LoginConfiguration, code: String): Boolean {
        return downloadManager.withSession { accountProvider.login(authConfig, code) }
    }

}
