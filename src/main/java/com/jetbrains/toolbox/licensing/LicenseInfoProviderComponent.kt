/*
 * Describes one license source that publishes its license batches as a shared flow.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.coroutines.flow.SharedFlow

interface LicenseInfoProviderComponent {
  
  val licenseInfo: SharedFlow<Collection<LicenseInfo>>
  
  val licenseSource: LicenseSource
}
