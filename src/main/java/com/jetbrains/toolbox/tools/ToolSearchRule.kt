package com.jetbrains.toolbox.tools

/** A rule that an installed or available IntelliJ-based tool build must match to be found. */
sealed interface ToolSearchRule {
    fun match(toolBuildDescriptor: UniversalIntellijToolBuildDescriptor): Boolean

    /** Says in words what the rule requires, for logs. */
    fun toPrettyString(): String
}
