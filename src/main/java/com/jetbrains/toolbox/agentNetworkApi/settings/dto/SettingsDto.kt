/*
 * Carries one serializable settings snapshot, mixing plain flags and paths with nested DTOs for
 * updates, logging and proxy.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every key; only loggingLevel may hold null.
 */
@Serializable
data class SettingsDto(
  val updateToolsAutomatically: LockableValueDto<Boolean>,
  val instantRollback: Boolean,
  val installLocation: String,
  val defaultInstallLocation: String,
  val allowPatches: Boolean,
  val loggingLevel: LoggingLevelDto?,
  val httpLoggingVerbosity: HttpLoggingVerbosityDto,
  val useStaging: Boolean,
  val proxy: ProxyDto
)
