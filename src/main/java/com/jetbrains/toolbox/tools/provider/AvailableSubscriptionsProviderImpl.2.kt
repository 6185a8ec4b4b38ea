/*
 * Builds the subscription tool categories by merging fixed templates with data from the feed. get
 * reads the feed once and resolves five category templates in a fixed order, and each category
 * resolves its entries in list order. For an entry, a name set on the template wins over the
 * feed's name. An icon from the feed wins over the template's bundled bytes, which are cached
 * under an id instead. Overview access defaults to in-app for the entry's own tool. OS-dependent
 * choices are made once, when the top-level template values are initialized.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry
import com.jetbrains.toolbox.ui.ImageIdCache
import java.util.UUID

/**
 * Holds no state of its own, so each get call builds a fresh list from whatever the feed provider
 * returns at that moment.
 */
internal class AvailableSubscriptionsProviderImpl(
    private val feedProvider: FeedProvider,
    private val imageManager: ImageManager,
    private val imageIdCache: ImageIdCache,
) : AvailableSubscriptionsProvider {

    override suspend fun get(): List<ToolCategory> {
        // Reading the feed once means every category and entry in this call resolves against the
        // same snapshot.
        val feed = feedProvider.get()
        // The order of this list is the order of categories in the result.
        return listOf(
            DulJetBrainsIde,
            DulVsCodeExtension,
            ExtensionsAndProductivityTools,
            AppTenJetBrainsIdes,
            AiSolution,
        ).map { it.resolve(feed, imageManager, imageIdCache) }
    }
}

/**
 * An entry with no overrides takes its name and icon from the feed and gets in-app access to its
 * own tool.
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
 * The name is fixed here, so the feed's name is never used for it, yet a feed icon still replaces
 * the bundled one.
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
 * The Windows platform tag is copied unchanged into each resolved entry.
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
                OverviewAccessTemplate.InApp(toolId = ToolEntry.registry.reSharperUltimate)
            } else {
                // Off Windows, the link names the entry's own tool instead.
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
 * rider is listed here and in DulJetBrainsIde; each listing is resolved separately.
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

private data class ToolCategoryTemplate(
    val name: LocalizableString,
    val tools: List<ToolEntryTemplate>,
)

/**
 * The overviewAccess default reads toolId, so an entry that gives only an id gets in-app access to
 * that same tool.
 */
private data class ToolEntryTemplate(
    val toolId: ApplicationType,
    val name: String? = null,
    val icon: ByteArray? = null,
    val platform: OS.Type? = null,
    val overviewAccess: OverviewAccessTemplate = OverviewAccessTemplate.InApp(toolId),
)

/**
 * Unlike the resolved OverviewAccess, the in-app case carries no tool name; resolve fills it in.
 */
private sealed interface OverviewAccessTemplate {
    data class Online(
        val toolId: ApplicationType,
        val url: LocalizableUrl,
    ) : OverviewAccessTemplate

    data class InApp(
        val toolId: ApplicationType,
    ) : OverviewAccessTemplate
}

/**
 * Keeps the template's name as it is.
 */
private fun ToolCategoryTemplate.resolve(feed: FeedV2WithSource, imageManager: ImageManager, imageIdCache: ImageIdCache) = ToolCategory(
    name = name,
    tools = this.tools.map {
        it.resolve(feed, imageManager, imageIdCache)
    },
)

/**
 * Each field repeats the feed lookup, and the first feed tool whose applicationType equals toolId
 * is taken.
 */
private fun ToolEntryTemplate.resolve(feed: FeedV2WithSource, imageManager: ImageManager, imageIdCache: ImageIdCache) = ToolEntry(
    toolId = toolId,
    name = name ?: feed.tools.firstOrNull {
        it.applicationType == toolId
    }?.name ?: "Unknown Tool",
    icon = feed.tools.firstOrNull {
        it.applicationType == toolId
    }?.icon?.let {
        imageManager.convert(it)
    } ?: icon?.let {
        // The cache id follows the same name precedence, but its last fallback appends a random
        // UUID, so each call gives an unnamed tool a new id.
        imageIdCache.cacheImage(
            id = name ?: feed.tools.firstOrNull {
                it.applicationType == toolId
            }?.name ?: "Unknown Available Subscription Tool ${UUID.randomUUID()}",
            image = it,
        )
    },
    platform = platform,
    overviewAccess = when (val resolvedAccess = this.overviewAccess) {
        is OverviewAccessTemplate.InApp -> OverviewAccess.InApp(
            toolId = resolvedAccess.toolId,
            toolName = name ?: feed.tools.firstOrNull {
                // The in-app tool id comes from the access template and the name from the entry.
                // Online access is passed through unchanged.
                it.applicationType == toolId
            }?.name ?: "Unknown Tool",
        )
        is OverviewAccessTemplate.Online -> OverviewAccess.Online(
            toolId = resolvedAccess.toolId,
            url = resolvedAccess.url,
        )
    },
)
