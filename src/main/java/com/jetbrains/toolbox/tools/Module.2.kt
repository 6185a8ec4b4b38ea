/*
 * Supplies Koin Scope factory functions that build the tools services: local tool path handling
 * and scanning, channel files, images, available tools and subscriptions, and the protocol
 * handler. Each function pulls its dependencies from the receiving Scope through get(), getAll()
 * or a named() qualifier, so Koin decides creation order by resolving dependencies on demand. Only
 * the path manager and scanner depend on the OS.Type that is resolved, and they switch on whether
 * it is Mac.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.UnknownExtension
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolProviderImpl
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.ChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelperImpl

import kotlinx.serialization.KSerializer

import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The compareSegments argument is 2 when the resolved OS.Type is Mac and 1 for every other type;
 * getAll() passes every registered LocalToolProvider, not just one.
 */
private fun Scope.createLocalToolPathManager(): LocalToolPathManager = LocalToolPathManagerImpl(
    localToolProviders = this.getAll(),
    settingsManager = this.get(),
    compareSegments = if (this.get<OS.Type>() == OS.Type.Mac) 2 else 1,
    coroutineScope = this.get()
)

/**
 * Checks only the last path segment, case-sensitively: "IDE.app" gives true, "IDE.APP" false, and
 * "IDE.app/Contents" false.
 */
private fun isAppBundle(path: Path): Boolean {
    return path.name.endsWith(".app")
}

/**
 * On Mac, the three metadata paths are relative paths under Contents/Resources, for example
 * Contents/Resources/build.txt. Elsewhere they are bare file names, and no isAppBundle predicate
 * is passed.
 */
private fun Scope.createLocalToolScanner(): LocalToolScanner {
    val os = this.get<OS.Type>()
    // macOS tools keep their metadata inside the .app bundle
    return if (os == OS.Type.Mac) {
        LocalToolScannerImpl(
            fileSystem = this.get(),
            productInfoJsonName = "Contents".toPath().resolve("Resources").resolve("product-info.json"),
            buildTxtName = "Contents".toPath().resolve("Resources").resolve("build.txt"),
            ignoredProductFileName = "Contents".toPath().resolve("Resources").resolve(".toolbox-ignore"),
            isAppBundle = ::isAppBundle
        )
    } else {
        LocalToolScannerImpl(
            fileSystem = this.get(),
            productInfoJsonName = "product-info.json".toPath(),
            buildTxtName = "build.txt".toPath(),
            ignoredProductFileName = ".toolbox-ignore".toPath()
        )
    }
}

/**
 * Both dependencies are resolved from the scope, so this needs the scanner and path manager
 * definitions to be registered.
 */
private fun Scope.createLocalToolProvider(): LocalToolProvider {
    return LocalToolProviderImpl(
        localToolScanner = this.get(),
        localToolPathManager = this.get()
    )
}

/**
 * Passes only the storage property of the resolved StorageManager, not the manager itself.
 */
private fun Scope.createLicenseAgreementManager(): LicenseAgreementManager {
    return LicenseAgreementManagerImpl(
        storage = this.get<StorageManager>().storage
    )
}

/**
 * Two definitions are selected by qualifier name. A name that does not match a registered
 * qualifier makes resolution fail when this runs.
 */
private fun Scope.createChannelFileHelper(): ChannelFileHelper {
    return ChannelFileHelperImpl(
        channelsFolder = this.get(named("channelDirectory")),
        channelSerializers = this.get(named("channelSerializers")),
        fileSystem = this.get()
    )
}

/**
 * Resolves the folder through the "preinstalledChannelDirectory" qualifier, which is separate from
 * the regular channel folder.
 */
private fun Scope.createPreinstalledChannelFileHelper(): PreinstalledChannelFileHelper {
    return PreinstalledChannelFileHelperImpl(
        preinstalledChannelsFolder = this.get(named("preinstalledChannelDirectory")),
        fileSystem = this.get()
    )
}

/**
 * Each call builds a new SimpleRateLimiter with a one-minute interval, so the limit applies per
 * handler instance. The model, state and logger are taken as properties of their resolved owners.
 */
private fun Scope.createToolManagerProtocolHandler(): ToolManagerProtocolHandler {
    return ToolManagerProtocolHandler(
        processLauncher = this.get(),
        model = this.get<ToolManager>().model,
        availableToolState = this.get<AvailableToolProvider>().state,
        projectManager = this.get(),
        showForegroundRateLimiter = SimpleRateLimiter(interval = 1.toDuration(DurationUnit.MINUTES)),
        logger = this.get<StatisticsManager>().logger,
        toolProcessManager = this.get(),
        stationServicesSdkClientProvider = this.get(),
    )
}

/**
 * Both cache locations come from named qualifiers, one for the directory and one for the meta
 * files path.
 */
private fun Scope.createImageManager(): ImageManager = ImageManagerImpl(
    fileSystem = this.get(),
    imageCacheDir = this.get(named("imageCacheDir")),
    imagesMetaFilesPath = this.get(named("imageCache")),
    exitTrigger = this.get(),
    coroutineScope = this.get()
)

/**
 * Both tools and availableToolsUpdaters collect every registered definition of their type through
 * getAll().
 */
private fun Scope.createAvailableToolProvider(): AvailableToolProvider =
    AvailableToolProviderImpl(
        cacheManager = this.get(),
        tools = this.getAll(),
        availableToolsUpdaters = this.getAll(),
        imageManager = this.get(),
        clock = this.get(),
        coroutineScope = this.get()
    )

/**
 * Uses the same cacheManager and imageManager resolution as the available tool provider and adds
 * an imageIdCache.
 */
private fun Scope.createAvailableSubscriptionsProvider(): AvailableSubscriptionsProvider =
    AvailableSubscriptionsProviderImpl(
        cacheManager = this.get(),
        imageManager = this.get(),
        coroutineScope = this.get(),
        imageIdCache = this.get()
    )

/**
 * Returns the serializer that the kotlinx.serialization plugin generates for UnknownExtension.
 */
private fun Scope.createUnknownExtensionSerializer(): KSerializer<UnknownExtension> {
    return UnknownExtension.serializer()
}
