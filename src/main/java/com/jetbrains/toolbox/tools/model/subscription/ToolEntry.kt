/*
 * ToolEntry is one tool as a subscription's overview lists it. ToolRegistry names every
 * application type that subscriptions list. The companion's single registry builds each of those
 * properties by passing its ApplicationType through a private WritableRegistry. As a result, each
 * property holds its type and also appends that type to all, in declaration order. Most types come
 * from WellKnownApplications, and a few are built from an id string in place.
 */
package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.WellKnownApplications

/**
 * One tool of a subscription as the overview lists it; platform is set for tools that run on one
 * OS only.
 */
data class ToolEntry(
    val toolId: ApplicationType,
    val name: String,
    val icon: ImageId?,
    val platform: OS.Type?,
    val overviewAccess: OverviewAccess,
) {
    /** The application types that subscriptions list; [all] feeds the statistics allow-list. */
    interface ToolRegistry : Registry<ApplicationType> {
        /**
         * Each property below must be given a value by an implementation, and the companion object
         * provides the only implementation here.
         */
        val aiAssistant: ApplicationType
        val cLion: ApplicationType
        val dataGrip: ApplicationType
        val dotCover: ApplicationType
        val dotMemory: ApplicationType
        val dotPeek: ApplicationType
        val dotTrace: ApplicationType
        val goland: ApplicationType
        val ideaUltimate: ApplicationType
        val phpStorm: ApplicationType
        val pyCharmProfessional: ApplicationType
        val reSharper: ApplicationType
        val reSharperCpp: ApplicationType
        val reSharperUltimate: ApplicationType
        val reSharperVsCode: ApplicationType
        val rider: ApplicationType
        val rubyMine: ApplicationType
        val rustRover: ApplicationType
        val webStorm: ApplicationType
    }

    /**
     * The registry is built once, when the companion object is first used, so every caller shares
     * the same instances.
     */
    companion object {
        val registry: ToolRegistry = object : ToolRegistry {
            // This field must stay above the overrides, because Kotlin initializes properties top
            // to bottom. If it moved below them, the register calls would run against a field that
            // has no value yet.
            private val registry = WritableRegistry<ApplicationType>()

            // This type has no WellKnownApplications entry, so it is created here from its id. It
            // still joins all, in this position.
            override val aiAssistant = registry.register(ApplicationType("AIAssistant"))
            override val cLion = registry.register(WellKnownApplications.CLion)
            override val dataGrip = registry.register(WellKnownApplications.DataGrip)
            override val dotCover = registry.register(WellKnownApplications.DotCover)
            override val dotMemory = registry.register(WellKnownApplications.DotMemory)
            override val dotPeek = registry.register(WellKnownApplications.DotPeek)
            override val dotTrace = registry.register(WellKnownApplications.DotTrace)
            override val goland = registry.register(WellKnownApplications.Goland)
            override val ideaUltimate = registry.register(WellKnownApplications.IdeaUltimate)
            override val phpStorm = registry.register(WellKnownApplications.PhpStorm)
            override val pyCharmProfessional = registry.register(WellKnownApplications.PyCharmProfessional)
            override val reSharper = registry.register(ApplicationType("ReSharper"))
            override val reSharperCpp = registry.register(ApplicationType("ReSharperCpp"))
            override val reSharperUltimate = registry.register(WellKnownApplications.ReSharperUltimate)
            override val reSharperVsCode = registry.register(ApplicationType("ReSharperVsCode"))
            override val rider = registry.register(WellKnownApplications.Rider)
            override val rubyMine = registry.register(WellKnownApplications.RubyMine)
            override val rustRover = registry.register(WellKnownApplications.RustRover)
            override val webStorm = registry.register(WellKnownApplications.WebStorm)
            // This reads WritableRegistry.all, which copies its list on every call. Callers
            // therefore get a snapshot that cannot change the registry.
            override val all: List<ApplicationType> get() = registry.all
        }
    }
}
