/*
 * Enumerates the license kinds a license can report as its type.
 */
package com.jetbrains.toolbox.tools.model.licensing

enum class LicenseType {
    NON_COMMERCIAL,
    FALLBACK,
    GENERAL,
}
