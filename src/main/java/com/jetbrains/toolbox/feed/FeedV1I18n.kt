/*
 * Holds v1 feed localization data read from the gettext_po_urls key.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FeedV1I18n(
    /**
     * Maps language codes to .po file URLs.
     */
    @SerialName("gettext_po_urls")
    val poUrls: Map<String, String>
) {

    override fun toString(): String {
        return "FeedV1I18n(poUrls=$poUrls)"
    }

    override fun hashCode(): Int = poUrls.hashCode()

    /**
     * Equality and hashCode both depend only on poUrls, so instances with equal maps act as the
     * same key in maps and sets.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeedV1I18n) return false
        if (poUrls != other.poUrls) return false
        return true
    }
}
