/*
 * Defines a set of licenses whose filters each return another LicenseCollection, so filters can be
 * chained before best picks a single license for a given instant.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.SalesCode
import com.jetbrains.toolbox.tools.model.licensing.ToolId
import kotlinx.datetime.Instant

interface LicenseCollection<out T : LicenseInfo> {
  
  val licenses: Collection<T>
  
  fun filter(predicate: (T) -> Boolean): LicenseCollection<T>
  
  fun filter(toolId: ToolId? = null, salesCode: SalesCode? = null): LicenseCollection<T>
  
  fun filter(tool: InstalledTool): LicenseCollection<T>
  fun filter(tool: ToolWithVersions): LicenseCollection<T>
  
  /**
   * Yields null when no license is left to choose from.
   */
  fun best(at: Instant): T?
}
