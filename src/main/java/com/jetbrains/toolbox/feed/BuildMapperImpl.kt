/*
 * Keeps mappings in one flat map keyed by application type and build number; setMapping replaces
 * it whole.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber

class BuildMapperImpl : BuildMapper {
  /**
   * Volatile, so a map swapped in by setMapping is visible to lookups on other threads.
   */
  @Volatile
  private var builds: Map<Pair<ApplicationType, BuildNumber>, BuildNumber> = mapOf()

  override fun getOrdinalBuildNumber(appType: ApplicationType, buildNumber: BuildNumber): BuildNumber? {
    return builds[appType to buildNumber]
  }

  /**
   * Duplicate keys keep the last mapping, as toMap does.
   */
  override fun setMapping(appMappings: Map<ApplicationType, Collection<BuildMapper.BuildMapping>>) {
    builds = appMappings.flatMap { (appType, mappings) ->
      mappings.map { (appType to it.buildNumber) to it.ordinalBuildNumber }
    }.toMap()
  }
}
