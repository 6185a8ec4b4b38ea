/*
 * Adds extension checks for a license's activity, expiry and product coverage, each treating a
 * null argument as no match.
 */
@file:JvmName("LicenseInfoKt")

package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.datetime.Instant

fun LicenseInfo.validAt(at: Instant): Boolean {
    // The end is inclusive: validUntil equal to at still passes, but an inactive license always
    // fails.
    return active && validUntil >= at
}

/**
 * Wraps the raw string so it compares equal to SalesCode entries in products.
 */
fun LicenseInfo.validForSalesCode(salesCode: String?): Boolean {
    return salesCode != null && products.contains(SalesCode(salesCode))
}

fun LicenseInfo.validForSalesCode(salesCode: SalesCode?): Boolean {
    return salesCode != null && products.contains(salesCode)
}

fun LicenseInfo.validForApplicationType(toolId: ToolId?): Boolean {
    return toolId != null && products.contains(toolId)
}

// A tool is covered when any of its builds is covered.
fun LicenseInfo.validFor(tool: ToolWithVersions): Boolean {
    // Stops at the first covered build, and a tool with no builds is never covered.
    return tool.asToolBuildSequence().any { validFor(it) }
}
