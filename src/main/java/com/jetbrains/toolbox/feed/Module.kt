/*
 * Koin module that registers the feed subsystem as singletons, including a default and a
 * "jbclient"-qualified downloader. RemoteApplications is exposed under two interfaces, and its
 * remoteFeed backs the FeedProvider.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.manager.FeedProvider
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

val feedModule = module {
    single<FeedDownloader> {
        ApplicationFeedDownloader(get(), get(), get(), get(), get())
    }

    // Built the same way as the default downloader, but a separate instance that only the
    // "jbclient" qualifier resolves.
    single<FeedDownloader>(named("jbclient")) {
        ApplicationFeedDownloader(get(), get(), get(), get(), get())
    }

    single<ApplicationFeedJSONLoader> {
        ApplicationFeedJSONLoader(get(), get(), get())
    }

    single<FeedFilterManager> {
        FeedFilterManagerImpl()
    }

    single<FeedLocationProvider> {
        FeedLocationProvider(get(named("userId")), get(named("machineId")), get(), get(), get(), get())
    }

    single<LinkUpdater> {
        LinkUpdater(get(), get())
    }

    single<BuildMapper> {
        BuildMapperImpl()
    }

    // getAll() injects every registered instance of that parameter's type, and binds makes
    // RemoteApplicationsAccess and ApplicationsRefreshStep lookups return this same instance.
    single {
        RemoteApplications(get(), getAll(), get(), get(), get(), get(), get(), get(), get())
    }.binds(arrayOf(
            RemoteApplicationsAccess::class,
            ApplicationsRefreshStep::class
    ))

    single<FeedProvider> {
        // Resolving RemoteApplicationsAccess here creates or reuses the RemoteApplications
        // singleton first.
        FeedProviderImpl(get<RemoteApplicationsAccess>().remoteFeed, get())
    }

    single<InternalFeedProvider> {
        InternalFeedProvider(get(), get())
    }


    single<Capabilities> {
        val capabilities = toolboxAppCapabilitiesTemplate

        // Runs once, on first resolution, because single caches the Capabilities it builds.
        capabilities.dumpCapabilities()
        return@single Capabilities(capabilities)
    }
}
