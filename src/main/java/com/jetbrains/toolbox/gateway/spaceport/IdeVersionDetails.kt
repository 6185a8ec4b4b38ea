/*
 * Serializable record pairing an IDE version string with its build and quality.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class IdeVersionDetails(
  val version: String,
  val build: String,
  val quality: Quality,
)
