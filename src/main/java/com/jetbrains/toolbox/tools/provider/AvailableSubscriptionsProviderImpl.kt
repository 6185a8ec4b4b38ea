package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.subscription.CallToAction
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

/**
 * Builds the fixed set of subscriptions shown to the user and rebuilds the whole list on every
 * feed emission. Only the overview categories depend on the feed.
 */
class AvailableSubscriptionsProviderImpl(
    feedProvider: FeedProvider,
    private val imageManager: ImageManager,
    coroutineScope: CoroutineScope,
    private val imageIdCache: ImageIdCache,
) : AvailableSubscriptionsProvider {
    /**
     * Eagerly starts collecting in the given scope at construction, not on first subscriber. Until
     * the first feed arrives, the state holds the placeholder list.
     */
    override val state: StateFlow<List<Subscription>> = feedProvider.feed.map { parseFeedToSubscriptions(it) }
        .stateIn(coroutineScope, SharingStarted.Eagerly, createInitSubscriptions())

    /**
     * Always exactly two entries, APP first and DUL second, whatever the feed contains.
     */
    private fun parseFeedToSubscriptions(feed: FeedV2WithSource): List<Subscription> = listOf(
        createAppSubscription(feed),
        createDulSubscription(feed),
    )

    /**
     * Runs the same builders on an empty feed, so the initial state has the same shape as later
     * ones. Categories are resolved against no products.
     */
    private fun createInitSubscriptions(): List<Subscription> = parseFeedToSubscriptions(FeedV2WithSource(emptyList(), emptyList(), FeedSource("Empty"), emptyMap(), null))

    private fun createAppSubscription(feed: FeedV2WithSource) = Subscription(
        id = SubscriptionId.registry.APP,
        title = "All Products Pack",
        image = ImageDataLoader.Subscriptions.Icons.APP,
        item = SubscriptionItem(
            description = trl("10 JetBrains IDEs, 6 .NET tools, AI Assistant, and more — all-in-one subscription"),
            background = SubscriptionItemBackground(
                image = ImageDataLoader.Subscriptions.Backgrounds.APP,
                aspectRatio = 1.5f,
                animation = object : SubscriptionItemAnimation.Shift {
                    // Horizontal shift over the range 0 to 20. The vertical range is 0 to 0, so
                    // there is no vertical movement, and opacity runs 0 to 1.
                    override val offsetX = SubscriptionItemAnimation.AnimationRange(0F, 20F)
                    override val offsetY = SubscriptionItemAnimation.AnimationRange(0F, 0F)
                    override val opacity = SubscriptionItemAnimation.AnimationRange(0F, 1F)
                },
            ),
        ),
        overview = SubscriptionOverview(
            description = trl("The complete JetBrains development suite — an all-in-one subscription, for the price of two tools."),
            categories = listOf(
                AiSolution.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                AppTenJetBrainsIdes.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                ExtensionsAndProductivityTools.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
            ),
            callToAction = CallToAction(
                text = trl("Get All Products Pack"),
                urlData = LocalizableUrl.of("https://www.jetbrains.com/all/")
            ),
        ),
        null,
    )

    private fun createDulSubscription(feed: FeedV2WithSource) = Subscription(
        id = SubscriptionId.registry.DUL,
        title = "dotUltimate Pack",
        image = ImageDataLoader.Subscriptions.Icons.DUL,
        item = SubscriptionItem(
            description = trl("Complete toolkit for .NET and game development, plus AI Assistant — all-in-one subscription"),
            background = SubscriptionItemBackground(
                image = ImageDataLoader.Subscriptions.Backgrounds.DUL,
                aspectRatio = 1.5F,
                animation = object : SubscriptionItemAnimation.Rotate, SubscriptionItemAnimation.Shift {
                    // This object is both Rotate and Shift, so it must supply angle as well as
                    // every Shift range. Horizontal movement is disabled with the range 0 to 0.
                    override val offsetX = SubscriptionItemAnimation.AnimationRange(0F, 0F)
                    override val offsetY = SubscriptionItemAnimation.AnimationRange(0F, -10F)
                    // Tilt spans 6.5 to 0 while the item shifts vertically over 0 to -10.
                    override val angle = SubscriptionItemAnimation.AnimationRange(6.5F, 0F)
                    override val opacity = SubscriptionItemAnimation.AnimationRange(0F, 1F)
                },
            ),
        ),
        overview = SubscriptionOverview(
            description = trl("The complete developer toolkit to cover all your needs for .NET and game development, supercharged with JetBrains AI Assistant."),
            categories = listOf(
                AiSolution.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                DulJetBrainsIde.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                ExtensionsAndProductivityTools.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
                DulVsCodeExtension.resolve(feed = feed, imageManager = imageManager, imageCache = imageIdCache),
            ),
            callToAction = CallToAction(
                text = trl("Get dotUltimate Pack"),
                urlData = LocalizableUrl.of("https://www.jetbrains.com/dotnet/")
            ),
        ),
        null,
    )
}
