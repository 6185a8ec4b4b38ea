/*
 * A search rule that accepts a tool build when its product code or its hyphen-stripped type
 * matches one fixed pattern.
 */
package com.jetbrains.toolbox.tools

data class ProductCodeRule(val pattern: String) : ToolSearchRule {
    /**
     * Matches on exact product-code equality, or when the type's string form with every hyphen
     * removed equals the pattern, e.g. a type rendering as "X-Y" matches "XY"; both comparisons
     * are case-sensitive.
     */
    override fun match(toolBuildDescriptor: UniversalIntellijToolBuildDescriptor): Boolean =
        (toolBuildDescriptor.productCode == pattern) ||
            (toolBuildDescriptor.type.toString().replace("-", "") == pattern)

    override fun toPrettyString(): String = generatePrettyString(pattern)

    companion object {
        fun generatePrettyString(productCode: String): String {
            return "Product code should match '${productCode}'"
        }
    }
}
