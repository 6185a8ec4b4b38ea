/*
 * Builds two subscription offers, each combining fixed text, artwork and tool categories with tool
 * names and icons looked up in the live product feed. Every feed emission is mapped to a fresh
 * pair of subscriptions and held in a state flow whose first value is built against an empty feed.
 * The tool categories are file-level templates; resolving one walks its entries, matches each
 * against feed tools by application type, and falls back to the template's own name, icon or a
 * placeholder. Overview access is either in-app or online, fixed per entry or, for the
 * Windows-only entries, chosen by the host OS.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.model.subscription.CallToAction
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItem
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionOverview
import com.jetbrains.toolbox.ui.ImageIdCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.util.UUID

/**
 * The feed provider and scope are used only to build the state flow; the image manager and cache
 * are kept because every feed emission resolves icons again.
 */
internal class AvailableSubscriptionsProviderImpl(
    feedProvider: FeedProvider,
    private val imageManager: ImageManager,
    coroutineScope: CoroutineScope,
    private val imageIdCache: ImageIdCache,
) : AvailableSubscriptionsProvider {
    /**
     * Sharing starts eagerly, so the feed is collected from construction until the scope is
     * cancelled, and readers see the empty-feed value until the first emission; each emission
     * rebuilds every subscription rather than patching the previous list.
     */
    override val state: StateFlow<List<Subscription>> = feedProvider.feed.map { parseFeedToSubscriptions(it) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, createInitSubscriptions())

    /**
     * Always returns exactly two entries, the all-products offer first.
     */
    private fun parseFeedToSubscriptions(feed: FeedV2WithSource): List<Subscription> = listOf(
        createAppSubscription(feed),
        createDulSubscription(feed),
    )

    /**
     * With no feed tools every lookup misses, so entries without a template name resolve to
     * "Unknown Tool" and entries without a template icon get a null icon.
     */
    private fun createInitSubscriptions(): List<Subscription> = parseFeedToSubscriptions(FeedV2WithSource(emptyList(), emptyList(), FeedSource("Empty"), emptyMap()))

    /**
     * Its overview lists the AI, IDE and extensions categories in that order; the shared
     * categories are resolved anew here, so their entries are separate objects from the other
     * offer's.
     */
    private fun createAppSubscription(feed: FeedV2WithSource) = Subscription(
        id = SubscriptionId.registry.APP,
        name = "All Products Pack",
        icon = ImageDataLoader.Subscriptions.Icons.APP,
        item = SubscriptionItem(
            description = trl("10 JetBrains IDEs, 6 .NET tools, AI Assistant, and more — all-in-one subscription"),
            background = SubscriptionItemBackground(
                resource = ImageDataLoader.Subscriptions.Backgrounds.APP,
                heightRatio = 1.5f,
                animation = object : SubscriptionItemAnimation.Shift {
                    // Only horizontal shift and opacity change for this background; the vertical
                    // range is zero at both ends.
                    override val offsetX = SubscriptionItemAnimation.AnimationRange(0F, 20F)
                    override val offsetY = SubscriptionItemAnimation.AnimationRange(0F, 0F)
                    override val opacity = SubscriptionItemAnimation.AnimationRange(0F, 1F)
                },
            ),
        ),
        overview = SubscriptionOverview(
            description = trl("The complete JetBrains development suite — an all-in-one subscription, for the price of two tools."),
            toolCategories = listOf(
                AiSolution.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                AppTenJetBrainsIdes.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                ExtensionsAndProductivityTools.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
            ),
            callToAction = CallToAction(
                text = trl("Get All Products Pack"),
                url = LocalizableUrl.of("https://www.jetbrains.com/all/")
            ),
        ),
    )

    /**
     * Differs from the all-products offer in its IDE category, which holds a single IDE, and in an
     * extra VS Code category appended last.
     */
    private fun createDulSubscription(feed: FeedV2WithSource) = Subscription(
        id = SubscriptionId.registry.DUL,
        name = "dotUltimate Pack",
        icon = ImageDataLoader.Subscriptions.Icons.DUL,
        item = SubscriptionItem(
            description = trl("Complete toolkit for .NET and game development, plus AI Assistant — all-in-one subscription"),
            background = SubscriptionItemBackground(
                resource = ImageDataLoader.Subscriptions.Backgrounds.DUL,
                heightRatio = 1.5F,
                animation = object : SubscriptionItemAnimation.Rotate, SubscriptionItemAnimation.Shift {
                    // Implementing both Rotate and Shift makes this object supply all four ranges;
                    // the horizontal range is flat while vertical offset, angle and opacity
                    // change.
                    override val offsetX = SubscriptionItemAnimation.AnimationRange(0F, 0F)
                    override val offsetY = SubscriptionItemAnimation.AnimationRange(0F, -10F)
                    override val angle = SubscriptionItemAnimation.AnimationRange(6.5F, 0F)
                    override val opacity = SubscriptionItemAnimation.AnimationRange(0F, 1F)
                },
            ),
        ),
        overview = SubscriptionOverview(
            description = trl("The complete developer toolkit to cover all your needs for .NET and game development, supercharged with JetBrains AI Assistant."),
            toolCategories = listOf(
                AiSolution.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                DulJetBrainsIde.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                ExtensionsAndProductivityTools.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                DulVsCodeExtension.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
            ),
            callToAction = CallToAction(
                text = trl("Get dotUltimate Pack"),
                url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/")
            ),
        ),
    )
}

/**
 * No name or icon is passed here, so the values shown rely on the feed lookup in
 * ToolEntryTemplate.resolve.
 */
private val DulJetBrainsIde = ToolCategoryTemplate(
    name = trl("JetBrains IDE"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.rider,
        ),
    ),
)

/**
 * Overview access is always online here, with no OS check, unlike the Visual Studio extension
 * entries.
 */
private val DulVsCodeExtension = ToolCategoryTemplate(
    name = trl("Extension for VS Code"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.reSharperVsCode,
            name = "ReSharper for VS Code",
            icon = ImageDataLoader.Tools.reSharper,
            overviewAccess = OverviewAccessTemplate.Online(
                toolId = ToolEntry.registry.reSharperVsCode,
                url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/"),
            ),
        ),
    ),
)

/**
 * Four entries are marked Windows-only, and their overview access is chosen once, when this
 * property is initialised, from the host OS.
 */
private val ExtensionsAndProductivityTools = ToolCategoryTemplate(
    name = trl("Extensions for Visual Studio & productivity tools"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.reSharper,
            name = "ReSharper",
            icon = ImageDataLoader.Tools.reSharper,
            platform = OS.Type.Windows,
            overviewAccess = if (OS.isWindows) {
                // On Windows all four entries target the same umbrella tool id for in-app access
                // instead of their own id, while the access's display name still comes from each
                // entry.
                OverviewAccessTemplate.InApp(toolId = ToolEntry.registry.reSharperUltimate)
            } else {
                // Elsewhere the entry keeps its own id and links to the same online page as its
                // siblings.
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.reSharper,
                    url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/"),
                )
            },
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.reSharperCpp,
            name = "ReSharper C++",
            icon = ImageDataLoader.Tools.reSharperCpp,
            platform = OS.Type.Windows,
            overviewAccess = if (OS.isWindows) {
                OverviewAccessTemplate.InApp(toolId = ToolEntry.registry.reSharperUltimate)
            } else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.reSharperCpp,
                    url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/"),
                )
            },
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.dotCover,
            name = "dotCover",
            icon = ImageDataLoader.Tools.dotCover,
            platform = OS.Type.Windows,
            overviewAccess = if (OS.isWindows) {
                OverviewAccessTemplate.InApp(toolId = ToolEntry.registry.reSharperUltimate)
            } else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.dotCover,
                    url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/"),
                )
            },
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.dotPeek,
            name = "dotPeek",
            icon = ImageDataLoader.Tools.dotPeek,
            platform = OS.Type.Windows,
            overviewAccess = if (OS.isWindows) {
                OverviewAccessTemplate.InApp(toolId = ToolEntry.registry.reSharperUltimate)
            } else {
                OverviewAccessTemplate.Online(
                    toolId = ToolEntry.registry.dotPeek,
                    url = LocalizableUrl.of("https://www.jetbrains.com/dotnet/"),
                )
            },
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.dotMemory,
        ),
        ToolEntryTemplate(
            toolId = ToolEntry.registry.dotTrace,
        ),
    ),
)

/**
 * The label's count is literal text and the list holds ten bare entries; changing one does not
 * update the other.
 */
private val AppTenJetBrainsIdes = ToolCategoryTemplate(
    name = trl("10 JetBrains IDEs"),
    tools = listOf(
        ToolEntryTemplate(toolId = ToolEntry.registry.ideaUltimate),
        ToolEntryTemplate(toolId = ToolEntry.registry.phpStorm),
        ToolEntryTemplate(toolId = ToolEntry.registry.pyCharmProfessional),
        ToolEntryTemplate(toolId = ToolEntry.registry.rider),
        ToolEntryTemplate(toolId = ToolEntry.registry.goland),
        ToolEntryTemplate(toolId = ToolEntry.registry.rustRover),
        ToolEntryTemplate(toolId = ToolEntry.registry.cLion),
        ToolEntryTemplate(toolId = ToolEntry.registry.webStorm),
        ToolEntryTemplate(toolId = ToolEntry.registry.rubyMine),
        ToolEntryTemplate(toolId = ToolEntry.registry.dataGrip),
    ),
)

/**
 * Shared by both offers; its single entry always links online.
 */
private val AiSolution = ToolCategoryTemplate(
    name = trl("AI tools for JetBrains IDEs and VS Code"),
    tools = listOf(
        ToolEntryTemplate(
            toolId = ToolEntry.registry.aiAssistant,
            name = "AI Assistant",
            icon = ImageDataLoader.Tools.aiAssistant,
            overviewAccess = OverviewAccessTemplate.Online(
                toolId = ToolEntry.registry.aiAssistant,
                url = LocalizableUrl.of("https://www.jetbrains.com/ai-assistant/"),
            ),
        ),
    ),
)

/**
 * Entries are mapped in order, so the resolved category keeps the template's tool order.
 */
private fun ToolCategoryTemplate.resolve(feed: FeedV2WithSource, imageManager: ImageManager, imageCache: ImageIdCache) = ToolCategory(
    name = name,
    tools = this.tools.map {
        it.resolve(feed, imageManager, imageCache)
    },
)

/**
 * Name prefers the template over the feed, but icon prefers the feed over the template. For
 * example, an entry with a template name and icon whose feed match carries an icon takes the
 * template name and the feed icon; with an empty feed it keeps the template name and caches the
 * template icon; with neither template values nor a feed match it becomes "Unknown Tool" with a
 * null icon.
 */
private fun ToolEntryTemplate.resolve(feed: FeedV2WithSource, imageManager: ImageManager, imageIdCache: ImageIdCache) = ToolEntry(
    toolId = toolId,
    name = name ?: feed.tools.firstOrNull {
        // If the feed lists an application type more than once, the first match wins; the same
        // scan repeats for the icon and the in-app name.
        it.applicationType == toolId
    }?.name ?: "Unknown Tool",
    icon = feed.tools.firstOrNull {
        it.applicationType == toolId
    }?.icon?.let {
        // Reached only when a matching feed tool exists and has an icon.
        imageManager.convert(it)
    } ?: icon?.let {
        // Template icons are cached under an id from the same name fallback chain, except that
        // with no name anywhere a random UUID suffix makes the id different on every resolution.
        imageIdCache.cacheImage(
            ImageId(name ?: feed.tools.firstOrNull {
                it.applicationType == toolId
            }?.name ?: "Unknown Available Subscription Tool ${UUID.randomUUID()}"),
            it,
        )
    },
    platform = platform,
    overviewAccess = when (val resolvedAccess = this.overviewAccess) {
        is OverviewAccessTemplate.InApp -> OverviewAccess.InApp(
            toolId = resolvedAccess.toolId,
            toolName = name ?: feed.tools.firstOrNull {
                // The target id comes from the template access but the name from this entry, so
                // each extension shown on Windows pairs the umbrella id with its own name.
                it.applicationType == toolId
            }?.name ?: "Unknown Tool",
        )
        is OverviewAccessTemplate.Online -> OverviewAccess.Online(
            toolId = resolvedAccess.toolId,
            url = resolvedAccess.url,
        )
    },
)
