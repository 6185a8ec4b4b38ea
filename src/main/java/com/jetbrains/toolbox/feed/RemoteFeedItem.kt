/*
 * Models one application entry of the remote feed as a serializable data class, mapping snake_case
 * JSON keys to properties through SerialName. The file-level UseSerializers applies the ISO
 * date-time and interning string serializers to matching property types. Only applicationType,
 * name, version, build and package lack defaults, so decoding needs those keys; the rest fall back
 * to null, empty or false.
 */
@file:UseSerializers(IsoLocalDateTimeSerializer::class, FeedInterningStringSerializer::class)

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * Ranks the item by quality. A null quality goes through orDefault() before order is read, so the
 * result is an Int even when the feed omits quality.
 */
fun RemoteFeedItem.qualityOrder(): Int {
  return quality.orDefault().order
}

/**
 * The JSON key id maps to applicationType and package maps to the backticked property, since
 * package is a Kotlin keyword; post_install maps to afterInstall.
 */
@Serializable
data class RemoteFeedItem(
  @SerialName("id") val applicationType: ApplicationType,
  @Serializable(with = FeedInterningStringSerializer::class) val name: String,
  val supersedes: List<SupersededApplication> = emptyList(),
  val vendor: Vendor? = null,
  @Serializable(with = FeedInterningStringSerializer::class) val description: String = "",
  @SerialName("order_value") val orderValue: Int = 0,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val expires: LocalDateTime? = null,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val released: LocalDateTime? = null,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val launched: LocalDateTime? = null,
  @SerialName("icon_url") val icon: DataUrl? = null,
  @SerialName("home_url") @Serializable(with = FeedInterningStringSerializer::class) val homeUrl: String = "",
  @Serializable(with = FeedInterningStringSerializer::class) val version: String,
  @SerialName("major_version") val majorVersion: ApplicationMajorVersion? = null,
  val build: BuildNumber,
  @SerialName("ordinal_build") val ordinalBuild: BuildNumber? = null,
  val quality: ApplicationQuality? = null,
  @SerialName("whats_new") val whatsNew: WhatsNew? = null,
  @SerialName("supported_languages") val languages: List<SupportedLanguage> = emptyList(),
  @SerialName("supported_file_extensions") val fileExtensions: Set<@Serializable(with = FeedInterningStringSerializer::class) String>? = null,
  @SerialName("add_to_open_with") val addToOpenWith: Boolean? = null,
  @SerialName("args_for_open_with") val argsForOpenWith: List<@Serializable(with = FeedInterningStringSerializer::class) String>? = null,
  @SerialName("remote_development") val remoteDevelopment: RemoteDevelopment? = null,
  val licensing: RemoteFeedItemLicensing? = null,
  @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
  @SerialName("free_for_non_commercial_use") val freeForNonCommercialUse: Boolean = false,
  @SerialName("package") val `package`: ApplicationPackage,

  @SerialName("post_install")
  val afterInstall: AdditionalInstallAction? = null,

  @SerialName("before_uninstall")
  val beforeUninstall: AdditionalInstallAction? = null,

  val uninstall: UninstallOptions? = null,

  val activation: Activation? = null,

  @SerialName("startup_wm_class") @Serializable(with = FeedInterningStringSerializer::class) val startupWmClass: String? = null,

  @SerialName("intellij_platform")
  val intelliJPlatform: IntelliJPlatformData? = null,

  val resharper: ReSharperData? = null,

  @SerialName("product_overview") val productOverview: ProductOverview? = null,

  val deprecated: Boolean = false
) {

  // Built again on each access by string interpolation, e.g. name "Tool", version "1.0" and a
  // build that prints as "123" give "Tool 1.0 build 123".
  val presentableFullNameAndVersionAndBuild: String
    get() = "$name $version build $build"

  // Replaces the generated data class toString, so logs show only name, version and build rather
  // than every field.
  override fun toString(): String = "RemoteFeedItem: $presentableFullNameAndVersionAndBuild"
}
