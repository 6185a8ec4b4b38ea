/*
 * Models a fallback license that covers a tool only when its major release date is on or before
 * the cutoff date stored for its sales code. Time never expires it, and its products are the map's
 * keys. Both public checks reduce an installed tool or a build to a sales code and release date,
 * then share one private comparison.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class JBAFallbackLicenseInfo(
    val name: String,
    override val active: Boolean,
    val licenseId: String,
    val fallbackDates: Map<SalesCode, LocalDate> = emptyMap(),
) : LicenseInfo {
    override val displayName: LocalizableString = notr(name)

    override val products: List<ProductId>
        get() = fallbackDates.keys.toList()

    override val validUntil: Instant
        get() = Instant.DISTANT_FUTURE

    override val type: LicenseType
        get() = LicenseType.FALLBACK

    private fun validFor(salesCode: SalesCode, majorReleaseDate: LocalDate): Boolean {
        // A sales code absent from the map yields false, and a release date equal to the cutoff
        // passes: a 2023-05-01 release with a 2023-05-01 cutoff is valid.
        return fallbackDates[salesCode]?.let { majorReleaseDate <= it } ?: false
    }

    override fun validFor(tool: InstalledTool): Boolean {
        tool.salesCode?.let {
            val productId = SalesCode(it)
            // A missing sales code or missing major-version release date makes the tool invalid
            // rather than failing.
            return validFor(productId, tool.majorVersionReleaseDate ?: return false)
        } ?: return false
    }

    override fun validFor(toolBuild: ToolBuild): Boolean {
        // A build with no licensing data or no release date is rejected.
        val licensing = toolBuild.version.licensing ?: return false
        val productId = SalesCode(licensing.salesCode)
        return validFor(productId, licensing.releaseDate ?: return false)
    }

}
