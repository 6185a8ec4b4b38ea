package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.trl

/**
 * Defines tool specific errors
 */
sealed class ToolError : EnvironmentError() {
  /**
   * There is no compatible client for the specified tool and build
   * @param tool the tool id
   * @param buildNumber the client build number
   */
  data class CompatibleClientNotFound(val tool: ApplicationType, val buildNumber: BuildNumber) : ToolError() {
    /**
     * The plain message interpolates the objects themselves, so its text follows their toString(),
     * while the localized text uses their value fields.
     */
    override val message: String = "No compatible client found for ${tool}-${buildNumber}"
    /**
     * The pair keys "tool" and "build" must match the {{tool}} and {{build}} placeholders in the
     * template.
     */
    override val localized: LocalizableString =
      trl("No compatible client found for {{tool}}-{{build}}", "tool" to tool.toString(), "build" to buildNumber.value)
  }

  /**
   * Tool is no longer available in the upstream feed
   * @param toolId the tool id
   * @param latestBuildNumber the latest build number
   */
  data class ToolNotFoundInFeed(val toolId: ApplicationType, val latestBuildNumber: BuildNumber) : ToolError() {
    /**
     * Keep this text identical to the localized template below, so both forms report the same
     * thing.
     */
    override val message: String =
      "Build $toolId-${latestBuildNumber.value} is no longer available for installation. If possible, try updating to a more recent version"
    override val localized: LocalizableString = trl(
      "Build {{tool}}-{{build}} is no longer available for installation. If possible, try updating to a more recent version",
      "tool" to toolId.toString(),
      "build" to latestBuildNumber.value
    )
  }
}
