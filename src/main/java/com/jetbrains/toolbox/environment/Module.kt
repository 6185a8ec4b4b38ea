/*
 * Registers the environment-descriptor types with Koin: the real module builds the source, starts
 * watching its file and exposes provider and manager, while the dummy module pairs the same
 * manager with DummyEnvironmentDescriptorProvider.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val environmentDescriptorModule = module {
	single<EnvironmentDescriptorProvider> {
		EnvironmentDescriptorProviderImpl(get())
	}

	// bind also registers this singleton under LocalToolPathProvider, so either type resolves to
	// one instance.
	single { EnvironmentToolPathProvider(get()) } bind LocalToolPathProvider::class

	single { EnvironmentFeedFilterProvider(get()) } bind FeedFilterProvider::class

	// Built once, on first resolution, from the Path qualified "environment".
	single<EnvironmentDescriptorSource> {
		val environmentDescriptorSource = EnvironmentDescriptorSource(
			get<Path>(named("environment")),
			get<FileSystem>(),
		)

		// Watching runs in the shared CoroutineScope, so resolution returns without waiting on the
		// watch call.
		get<CoroutineScope>().launch {
			environmentDescriptorSource.watchEnvironmentFileForChanges(get<FileSystemWatcher>())
		}

		environmentDescriptorSource
	}

	single { EnvironmentDescriptorManagerImpl(get()) } bind EnvironmentDescriptorManager::class
}

/**
 * Registers no source, tool path provider or feed filter provider.
 */
val dummyEnvironmentDescriptorModule = module {
	single<EnvironmentDescriptorProvider> {
		DummyEnvironmentDescriptorProvider()
	}

	single<EnvironmentDescriptorManager> {
		EnvironmentDescriptorManagerImpl(get())
	}
}
