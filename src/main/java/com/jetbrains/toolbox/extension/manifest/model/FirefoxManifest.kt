/*
 * Serializable native messaging host manifest data; allowedExtensions is read and written under
 * the JSON key allowed_extensions.
 */
package com.jetbrains.toolbox.extension.manifest.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirefoxManifest(
  val name: String,
  val description: String,
  val path: String,
  val type: String,
  @SerialName("allowed_extensions")
  val allowedExtensions: List<String>,
) : Manifest
