/*
 * Registers Koin definitions for the keychain and for account management. keychainModule builds
 * one shared Keychain after choosing a storage backend and saving that choice into the stored
 * settings. The lazy module creates fresh security-code and OAuth client providers on each lookup,
 * plus one AccountManager that is also registered as a ProtocolHandler. The eager module builds
 * AccountStatsAndNotifications as soon as the container starts. accountsModule pulls in both, so
 * loading it also brings in keychainModule.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

public val keychainModule: Module = module {
    single<Keychain> {
        val storageManager: StorageManager = get()
        // The stored preference is only an input to the selection, and the selected backend's name
        // is written back so that later starts request that same backend.
        val keychainBackend = selectBackend(
            toolboxDataDir = get<WellKnownPaths>().toolboxDataLocation.toFile(),
            preferredKeychain = storageManager.storage.value.preferredKeychain,
        )
        // Remember the backend that was actually selected
        storageManager.storage.update { s ->
            s.copy(preferredKeychain = keychainBackend.name)
        }
        KeychainImpl(keychainBackend, get())
    }
}

private val lazyAccountsModule: Module = module {
    includes(keychainModule)
    // factory builds a new instance on every get, unlike single.
    factory {
        SecurityCodeProvider()
    }
    factory {
        ClientProvider(get<Clock>(), get())
    }
    single<AccountManager> {
        AccountManagerImpl(
            accountsPath = getOrNull<Path>(qualifier = named("accounts")),
            providers = getAll<AccountProvider<Account>>(),
            coroutineScope = get(),
            fileSystem = get(),
        )
    }.bind(ProtocolHandler::class)
}

private val eagerAccountsModule: Module = module {
    // createdAtStart builds this when Koin starts, which also forces the AccountManager it depends
    // on to be created then.
    single(createdAtStart = true) {
        AccountStatsAndNotifications(
            accountManager = get(),
            statisticsManager = get(),
            notifications = get(),
            snackbarManager = get(),
            urlHandler = get(),
            i18n = get(),
            windowManager = get(),
            coroutineScope = get(),
        )
    }
}

// Declared after the included modules so that they are already initialized here
public val accountsModule: Module = module {
    includes(lazyAccountsModule)
    includes(eagerAccountsModule)
}
