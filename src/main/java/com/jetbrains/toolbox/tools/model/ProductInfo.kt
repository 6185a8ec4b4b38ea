/*
 * Holds product metadata decoded with kotlinx.serialization, where absent optional fields fall
 * back to null or empty collections, nested entries list launcher paths, and the full version
 * string is derived from prefix and suffix.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.Flavor
import com.jetbrains.toolbox.feed.IntelliJProductCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key "version" fills versionPrefix, leaving version free for the computed getter.
 */
@Serializable
data class ProductInfo(
  val name: String,
  @SerialName("version") val versionPrefix: String,
  val buildNumber: BuildNumber,
  val productCode: IntelliJProductCode,
  val dataDirectoryName: String? = null,
  val svgIconPath: String? = null,
  val launch: List<Launch> = emptyList(),
  val versionSuffix: String? = null,
  val productVendor: String? = null,
  val flavors: Collection<Flavor> = emptyList(),
  val majorVersionReleaseDate: String? = null
) {

  @Serializable
  data class Launch(
    val launcherPath: String,
    val javaExecutablePath: String? = null,
  )

  /**
   * Joins with a space only when a suffix exists: prefix "2024.1" and suffix "EAP" give "2024.1
   * EAP"; a null suffix returns the prefix unchanged.
   */
  val version: String
    get() = versionPrefix + (versionSuffix?.let { " $it" } ?: "")

  object Factory
}
