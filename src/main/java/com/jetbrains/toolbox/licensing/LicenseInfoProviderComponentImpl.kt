package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

open class LicenseInfoProviderComponentImpl(
  override val licenseSource: LicenseSource
) : LicenseInfoProviderComponent {
  
  /**
   * The latest licenses are replayed, so a collector that subscribes after the first emission still gets them.
   */
  val _licenseInfo: MutableSharedFlow<Collection<LicenseInfo>> = MutableSharedFlow(replay = 1)
  
  override val licenseInfo: SharedFlow<Collection<LicenseInfo>> = _licenseInfo.asSharedFlow()
}
