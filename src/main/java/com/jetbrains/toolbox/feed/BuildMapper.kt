/*
 * Declares how a build number of an application type maps to its ordinal build number, once
 * mappings are supplied.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber

interface BuildMapper {
  fun setMapping(appMappings: Map<ApplicationType, Collection<BuildMapping>>)
  fun getOrdinalBuildNumber(appType: ApplicationType, buildNumber: BuildNumber): BuildNumber?

  data class BuildMapping internal constructor(
    val buildNumber: BuildNumber,
    val ordinalBuildNumber: BuildNumber
  )
}
