/*
 * Serializable pairing of an application type with a build number. fullVersion defaults to null,
 * so input without that field still decodes.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class AppTypeAndBuild(val appType: ApplicationType,
                                      val build: BuildNumber,
                                      val fullVersion: String? = null)
