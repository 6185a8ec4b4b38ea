/*
 * Models a marketplace version choice as a sealed set, where one variant carries an explicit
 * version string and three are fixed singleton choices.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Polymorphic serialization tags each variant with its SerialName, for example "latest", instead
 * of the Kotlin class name.
 */
@Serializable
sealed interface MarketplaceVersion {
    @Serializable
    @SerialName("custom")
    data class CustomMarketplaceVersion(val version: String): MarketplaceVersion

    @Serializable
    @SerialName("all")
    data object AllMarketplaceVersion: MarketplaceVersion

    @Serializable
    @SerialName("latest")
    data object LatestMarketplaceVersion: MarketplaceVersion

    @Serializable
    @SerialName("unknown")
    data object UnknownMarketplaceVersion: MarketplaceVersion
}
