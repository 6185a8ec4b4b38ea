/*
 * Describes a non-commercial license for a list of tools, with a fixed type, display label, active
 * flag and far-future expiry.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Only products is a constructor property, so data-class equality and serialized form depend on
 * the tool list alone.
 */
@Serializable
data class NCLicenseInfo(override val products: List<ToolId>) : LicenseInfo {
    override val type: LicenseType
        get() = LicenseType.NON_COMMERCIAL

    override val displayName: LocalizableString
        get() = trl("Free for non-commercial use")

    override val active: Boolean
        get() = true

    override val validUntil: Instant
        get() = Instant.DISTANT_FUTURE
}
