/*
 * Represents where something comes from as a fixed enum, and parses origin strings
 * case-insensitively, falling back to UNKNOWN.
 */
package com.jetbrains.toolbox.enterprise.rest

import java.util.Locale

import kotlinx.serialization.Serializable

@Serializable
enum class Origin(private val value: String) {
    MARKETPLACE("MARKETPLACE"),
    CORPORATE("CORPORATE"),
    BUNDLED("BUNDLED"),
    INTERNAL("INTERNAL"),
    UNKNOWN("UNKNOWN");

    companion object {
        fun fromString(value: String?): Origin {
            // Upper-casing with Locale.ROOT keeps matching independent of the default locale, so
            // "bundled" maps to BUNDLED.
            return when (value?.uppercase(Locale.ROOT)) {
                "MARKETPLACE" -> MARKETPLACE
                "BUNDLED" -> BUNDLED
                "INTERNAL" -> INTERNAL
                "CORPORATE" -> CORPORATE
                // Null input and any unrecognized string, including "unknown" itself, both yield
                // UNKNOWN.
                null -> UNKNOWN
                else -> UNKNOWN
            }
        }
    }
}
