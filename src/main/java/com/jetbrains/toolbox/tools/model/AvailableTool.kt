/*
 * Holds a serializable snapshot of a feed Tool's catalogue details. The companion's of function
 * builds it by copying all sixteen properties one to one from a Tool.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.Activation
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.ProductOverview
import com.jetbrains.toolbox.feed.SupersededApplication
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.UninstallOptions
import com.jetbrains.toolbox.feed.Vendor
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The launched timestamp is written as an ISO-8601 string and may be null. freeForNonCommercialUse
 * and deprecated default to false, so under kotlinx.serialization's default settings they may be
 * missing from input and are left out of output when false.
 */
@Serializable
data class AvailableTool(
    val applicationType: ApplicationType,
    val name: String,
    val supersedes: List<SupersededApplication>,
    val vendor: Vendor?,
    val description: String,
    val orderValue: Int,
    @Serializable(LocalDateTimeIso8601Serializer::class)
    val launched: LocalDateTime?,
    val homeUrl: String,
    val activation: Activation?,
    val languages: List<SupportedLanguage>,
    val licenseAgreement: LicenseAgreement?,
    val freeForNonCommercialUse: Boolean = false,
    val productOverview: ProductOverview?,
    val intelliJProperties: IntelliJToolProperties?,
    val uninstall: UninstallOptions?,
    val deprecated: Boolean = false,
) {
    companion object {
        /**
         * Each argument is taken straight from the Tool with no conversion, so any type change on
         * either side must be made in both. Lists and nested objects are passed as the same
         * references.
         */
        fun of(feedTool: Tool) = AvailableTool(
            applicationType = feedTool.applicationType,
            name = feedTool.name,
            supersedes =feedTool.supersedes,
            vendor =feedTool.vendor,
            description =feedTool.description,
            orderValue = feedTool.orderValue,
            launched= feedTool.launched,
            homeUrl =feedTool.homeUrl,
            activation =feedTool.activation,
            languages =feedTool.languages,
            licenseAgreement =feedTool.licenseAgreement,
            freeForNonCommercialUse =feedTool.freeForNonCommercialUse,
            productOverview =feedTool.productOverview,
            intelliJProperties=feedTool.intelliJProperties,
            uninstall =feedTool.uninstall,
            deprecated = feedTool.deprecated,
        )
    }

    /**
     * Factory declares no members, so instances come from the primary constructor or of.
     */
    object Factory
}
