/*
 * Builds a non-commercial license from the tool feed: each time the available tools change, it
 * gathers the application types of tools marked free for non-commercial use into one
 * NCLicenseInfo. It emits that license through the inherited replaying flow under the "feed"
 * source, even when the list is empty.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.licensing.NCLicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ToolId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class FeedLicenseInfoProvider(
  private val availableTools: StateFlow<AvailableTools>,
  coroutineScope: CoroutineScope
) : LicenseInfoProviderComponentImpl(licenseSource = LicenseSource("feed")) {

  init {
    coroutineScope.launch {
      // collectLatest cancels work on an outdated tool list when a newer one arrives.
      availableTools.collectLatest {
        val ncLicenses = it.tools.values
          .filter { it.tool.freeForNonCommercialUse }
          .map { ToolId(it.tool.applicationType) }
        _licenseInfo.emit(listOf(NCLicenseInfo(ncLicenses)))
      }
    }
  }
}
