/*
 * Describes one tool entry of a feed as a kotlinx.serialization data class, holding its metadata,
 * version list and patch list. name, description and homeUrl are encoded through
 * FeedInterningStringSerializer, and launched is read and written as ISO-8601 local date-time
 * text.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the input when decoding. icon is nullable but has no
 * default, so under default settings it must appear, even if only as null.
 */
@Serializable
data class Tool(
    val applicationType: ApplicationType,
    @Serializable(with = FeedInterningStringSerializer::class) val name: String,
    val icon: DataUrl?,
    val supersedes: List<SupersededApplication> = emptyList(),
    val vendor: Vendor? = null,
    @Serializable(with = FeedInterningStringSerializer::class) val description: String,
    val orderValue: Int = 0,
    @Serializable(with = LocalDateTimeIso8601Serializer::class) val launched: LocalDateTime? = null,
    @Serializable(with = FeedInterningStringSerializer::class) val homeUrl: String,
    val activation: Activation? = null,
    val languages: List<SupportedLanguage> = emptyList(),
    val licenseAgreement: LicenseAgreement? = null,
    val freeForNonCommercialUse: Boolean = false,
    val productOverview: ProductOverview? = null,
    val intelliJProperties: IntelliJToolProperties? = null,
    val toolVersions: List<ToolVersion>,
    val patches: List<Patch>,
    val uninstall: UninstallOptions? = null,
    val deprecated: Boolean = false
)
