/*
 * Serializable description of a third-party library; only name and license lack defaults.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
class ThirdPartyLibrary(
  val name: String,
  val version: String = "",
  val url: String = "",
  val license: String,
  val licenseUrl: String = "")
