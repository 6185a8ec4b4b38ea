/*
 * Flattens a ToolBuild's tool, version and build data into one immutable record, so callers that
 * list available builds do not need to walk the nested model.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.WhatsNew
import kotlinx.datetime.LocalDateTime

data class AvailableToolBuild(
  val buildNumber: BuildNumber,
  val toolId: ApplicationType,
  val toolName: String,
  val versionName: String,
  val displayName: String,
  val released: LocalDateTime?,
  val licenseAgreement: LicenseAgreement?,
  val whatsNew: WhatsNew?
) {

  companion object {

    fun of(toolBuild: ToolBuild): AvailableToolBuild = toolBuild.run {
      AvailableToolBuild(
        buildNumber = build.id,
        toolId = tool.applicationType,
        toolName = tool.name,
        versionName = version.name,
        displayName = displayName,
        released = build.released,
        licenseAgreement = tool.licenseAgreement,
        whatsNew = build.whatsNew ?: version.whatsNew,
      )
    }
  }

  object Factory

}
