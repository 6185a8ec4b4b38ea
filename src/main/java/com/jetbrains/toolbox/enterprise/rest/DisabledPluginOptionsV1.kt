/*
 * Holds two serializable plugin ID lists, disabled and not disabled; either list becomes empty
 * when its field is missing from decoded input.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class DisabledPluginOptionsV1(
  val disabledPluginIds: List<String> = listOf(),
  val notDisabledPluginIds: List<String> = listOf()
)
