package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

open class LicenseInfoProviderComponentImpl(
  override val licenseSource: LicenseSource
) : LicenseInfoProviderComponent {
  
  /**
   * With no replay or buffer, emit waits for current subscribers. With none, the value is dropped.
   */
  val _licenseInfo: MutableSharedFlow<Collection<LicenseInfo>> = MutableSharedFlow()
  
  override val licenseInfo: SharedFlow<Collection<LicenseInfo>> = _licenseInfo.asSharedFlow()
}
