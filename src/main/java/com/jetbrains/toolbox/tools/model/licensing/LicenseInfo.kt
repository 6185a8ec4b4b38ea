/*
 * Decides whether a license covers a tool by checking its application type, wrapped as a ToolId,
 * or its sales code against products. Builds take the sales code from optional version licensing,
 * so a build without that data can match only by application type.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed interface LicenseInfo {
    val type: LicenseType
    val displayName: LocalizableString
    val validUntil: Instant
    val active: Boolean
    /**
     * Holds both ToolId and SalesCode entries, which the checks look up by plain equality.
     */
    val products: List<ProductId>

    fun validFor(tool: InstalledTool): Boolean {
        return validForApplicationType(ToolId(tool.toolId)) || validForSalesCode(tool.salesCode)
    }

    fun validFor(toolBuild: ToolBuild): Boolean {
        return validForApplicationType(ToolId(toolBuild.tool.applicationType))
                || validForSalesCode(toolBuild.version.licensing?.salesCode)
    }
}
