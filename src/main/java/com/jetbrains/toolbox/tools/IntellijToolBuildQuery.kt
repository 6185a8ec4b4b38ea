/*
 * Declares three suspend lookups, each taking a set of ToolSearchRule: installed tool builds,
 * available builds, and the latest available build or null.
 */
package com.jetbrains.toolbox.tools

interface IntellijToolBuildQuery {

    suspend fun findInstalledTools(findRules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor>

    suspend fun findAvailableTools(findRules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor>

    suspend fun findLatestAvailableTool(findRules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor?
}
