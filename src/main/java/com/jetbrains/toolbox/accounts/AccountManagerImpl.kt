/*
 * Combines the accounts and auth events of several providers into one view and, when a path is
 * given, mirrors that view to a JSON file. At startup a coroutine loads the file under a mutex and
 * hands the decoded accounts to every provider. It then writes each later combined list back to
 * the same file under the same mutex. URIs go to the first provider that claims them.
 */
package com.jetbrains.toolbox.accounts

import java.io.FileNotFoundException
import java.net.URI
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class AccountManagerImpl(
    accountsPath: Path?,
    override val providers: List<AccountProvider<Account>>,
    coroutineScope: CoroutineScope,
    private val fileSystem: FileSystem
) : AccountManager {

    /**
     * Reading tolerates unknown keys and lenient syntax; writing includes default values and
     * indents the output.
     */
    private val accountJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Shared by the load and every store, so a write cannot begin while the file is still being
     * read.
     */
    private val accountFileMutex = Mutex()

    /**
     * Any provider's emission rebuilds the list from all providers' current values; providers
     * holding 2 and 1 accounts give 3 entries. The list starts empty.
     */
    override val accounts: StateFlow<List<Account>> = channelFlow {
        providers.forEach { provider ->
            launch {
                provider.accounts.collectLatest { send(providers.flatMap { it.accounts.value }) }
            }
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * There is no replay, so collectors only see events emitted after they subscribe.
     */
    override val authEvent =
        providers.map { it.authEvent }.merge().shareIn(coroutineScope, SharingStarted.Eagerly, 0)

    init {
        if (accountsPath != null) {
            coroutineScope.launch {
                loadAccounts(accountsPath)
                delay(10.milliseconds)
                // collectLatest cancels an unfinished store when a newer list arrives, so only the
                // latest list is sure to be written.
                accounts.collectLatest { storeAccounts(it, accountsPath) }
            }
        } else {
            Logger.debug(
                "Accounts file is not specified, accounts will not be persisted."
            )
        }
    }

    private fun loadAccountsJson(accountsPath: Path): List<Account> {
        return try {
            Logger.info("Loading accounts from $accountsPath")
            val json: String = fileSystem.source(accountsPath).buffer().use {
                return@use it.readUtf8()
            }
            // An empty file counts as having no accounts, not as a parse error.
            if (json.isEmpty()) {
                Logger.info("File $accountsPath is empty")
                return emptyList()
            }
            // If the "accounts" key is missing, the result is an empty list. An entry that fails
            // to decode is dropped, and the other entries are kept.
            accountJson.parseToJsonElement(json).jsonObject["accounts"]?.jsonArray
                ?.mapNotNull {
                    try {
                        accountJson.decodeFromJsonElement(Account.serializer(), it)
                    } catch (ex: SerializationException) {
                        Logger.warn("Could not deserialize account: $it, failed with error: ${ex.message}")
                        null
                    }
                } ?: run {
                Logger.warn("File $accountsPath couldn't be parsed: $json")
                emptyList()
            }
        } catch (e: FileNotFoundException) {
            Logger.warn("File $accountsPath does not exist")
            emptyList()
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to load user accounts")
            emptyList()
        }
    }

    private suspend fun loadAccounts(accountsPath: Path) {
        accountFileMutex.withLock {
            val accounts = loadAccountsJson(accountsPath)

            providers.forEach { it.tryLoadAccounts(accounts) }

            Logger.info("Loaded accounts: ${accounts.joinToString { "[${it::class.simpleName}] ${it.id}" }}")
        }
    }

    internal suspend fun storeAccounts(accounts: List<Account>, accountsPath: Path) =
        try {
            accountFileMutex.withLock {
                // An empty list does not create a new file, but an existing file is still
                // overwritten with an empty list.
                if (accounts.isEmpty() && !fileSystem.exists(accountsPath)) {
                    Logger.info("No accounts exists and accounts file is empty")
                    return@withLock
                }

                Logger.info("Storing accounts: ${accounts.joinToString { "[${it::class.simpleName}] ${it.id}" }}")

                val json = accountJson.encodeToString(AccountsJson.serializer(), AccountsJson(accounts))
                // This is the last cancellation check before the file is rewritten, so a store
                // that a newer list has replaced stops before touching the file.
                currentCoroutineContext().ensureActive()
                fileSystem.sink(accountsPath).buffer().use { it.writeUtf8(json) }
            }
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to store user accounts")
        }

    override fun canHandle(uri: URI) = providers.any { it.canHandle(uri) }

    override suspend fun handle(uri: URI) {
        // The first matching provider in list order wins; if none matches, the call does nothing.
        val possibleHandler = providers.find { it.canHandle(uri) }
        if (possibleHandler != null) {
            Logger.debug("Using ${possibleHandler.displayName} for $uri")
        } else {
            Logger.debug("No handlers found for $uri")
        }
        possibleHandler?.handle(uri)
    }
}
