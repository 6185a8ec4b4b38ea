/*
 * Defines a search rule that accepts a build only when one chosen component of its build number
 * equals a given string, with value-based equality and a readable description.
 */
package com.jetbrains.toolbox.tools

public class BuildNumberRule(public open val pattern: String, public open val componentIndex: Int) : ToolSearchRule {

    override fun match(toolBuildDescriptor: UniversalIntellijToolBuildDescriptor): Boolean {
        // The comparison is exact string equality, not pattern matching; an index outside the
        // component list, including a negative one, gives null and therefore false.
        return toolBuildDescriptor.buildNumber.components.getOrNull(componentIndex) == pattern
    }

    override fun toPrettyString(): String = generatePrettyString(pattern, componentIndex)

    override fun toString(): String = "BuildNumberRule(pattern=$pattern, componentIndex=$componentIndex)"

    override fun hashCode(): Int {
        var result = pattern.hashCode()
        result = result * 31 + componentIndex.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BuildNumberRule) return false
        if (pattern != other.pattern) return false
        if (componentIndex != other.componentIndex) return false
        return true
    }

    public companion object {
        public fun generatePrettyString(pattern: String, componentIndex: Int): String =
            "Build number component with index: $componentIndex should match '$pattern'"
    }
}
