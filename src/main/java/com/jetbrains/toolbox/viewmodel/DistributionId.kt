/*
 * Identifies one distribution by tool type, version name and build number.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType

data class DistributionId(val toolId: ApplicationType, val versionName: String, val buildNumber: BuildNumber)
