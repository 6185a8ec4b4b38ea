/*
 * Exposes the current license collection as a state flow for observers.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.coroutines.flow.StateFlow

interface LicenseInfoProvider {
  
  val licenseCollection: StateFlow<LicenseCollection<LicenseInfo>>
}
