/*
 * Holds a serializable license record whose type is always GENERAL and whose display name is its
 * name, left untranslated by notr. Because fallbackDates has a default, input that lacks it
 * decodes to an empty map.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class JBALicenseInfo(
    val name: String,
    override val active: Boolean,
    override val validUntil: Instant,
    override val products: List<SalesCode>,
    val licenseId: String,
    val fallbackDates: Map<SalesCode, LocalDate> = emptyMap()
) : LicenseInfo {
    override val type: LicenseType
        get() = LicenseType.GENERAL
    override val displayName: LocalizableString = notr(name)
}
