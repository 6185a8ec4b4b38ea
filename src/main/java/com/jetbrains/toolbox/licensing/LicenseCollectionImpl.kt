package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.SalesCode
import com.jetbrains.toolbox.tools.model.licensing.ToolId
import com.jetbrains.toolbox.tools.model.licensing.validFor
import com.jetbrains.toolbox.tools.model.licensing.validForApplicationType
import com.jetbrains.toolbox.tools.model.licensing.validForSalesCode
import kotlinx.datetime.Instant

internal data class LicenseCollectionImpl<T : LicenseInfo>(
  override val licenses: List<T> = emptyList(),
  private val updatedAt: Instant = Instant.DISTANT_PAST
) : LicenseCollection<T> {
  override fun filter(predicate: (T) -> Boolean): LicenseCollection<T> =
    copy(licenses = licenses.filter(predicate))
  
  /**
   * A license is kept if it matches the tool id or the sales code. It does not need to match both.
   */
  override fun filter(toolId: ToolId?, salesCode: SalesCode?): LicenseCollection<T> =
    filter { it.validForApplicationType(toolId) || it.validForSalesCode(salesCode) }
  
  override fun filter(tool: InstalledTool): LicenseCollection<T> =
    filter { it.validFor(tool) }
  
  override fun filter(tool: ToolWithVersions): LicenseCollection<T> =
    filter { it.validFor(tool) }
  
  override fun best(at: Instant): T? {
    // A narrowing step is skipped if it would leave nothing. Candidates stay non-empty while any
    // license exists.
    var candidates: List<T> = licenses
    // If no active licenses are available then take all of them. They might be suspended by vendor
    // and can still be used as fallback
    licenses.filter { it.active }.let { if (it.isNotEmpty()) candidates = it }
    // Prefer licenses that are still valid at the given moment
    candidates.filter { it.validUntil >= at }.let { if (it.isNotEmpty()) candidates = it }
    // Take the best license type
    val bestType = candidates.maxOfOrNull { it.type } ?: return null
    candidates = candidates.filter { it.type == bestType }
    // Among licenses of the top type, the one with the latest validUntil wins.
    return candidates.maxByOrNull { it.validUntil }
  }
}
