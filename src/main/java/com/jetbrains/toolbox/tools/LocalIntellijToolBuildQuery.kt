/*
 * Answers queries for IntelliJ-based tool builds from two sources: installed tools and the
 * available-tools catalog. Each source is first turned into UniversalIntellijToolBuildDescriptor
 * values, and the descriptors that satisfy every given ToolSearchRule are kept. Entries without
 * IntelliJ product data are dropped before matching. Both sources are read as StateFlow snapshots
 * on each call, so results reflect the state at call time.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

class LocalIntellijToolBuildQuery(private val availableTools: StateFlow<AvailableTools>,
                                  private val toolManager: ToolManager) : IntellijToolBuildQuery {

  /**
   * A candidate passes only if every rule matches, input order is preserved, and an empty rule set
   * keeps all candidates.
   */
  private fun find(input: List<UniversalIntellijToolBuildDescriptor>, rules: Set<ToolSearchRule>) = input.filter { rules.all { rule -> rule.match(it) } }

  /**
   * Yields null for tools without intelliJProperties, and callers drop these through mapNotNull.
   */
  private fun ToolBuild.toUniversalIdeaToolBuildDescriptor() = this.tool.intelliJProperties?.let { intelliJProperties ->
    UniversalIntellijToolBuildDescriptor(
      type = this.tool.applicationType,
      productCode = intelliJProperties.productCode.code,
      versionName = this.version.name,
      buildNumber = this.build.id
    )
  }

  private fun InstalledTool.toUniversalIdeaToolBuildDescriptor() = this.intellijExtension?.productCode?.let { productCode ->
    UniversalIntellijToolBuildDescriptor(
      type = this.toolId,
      productCode = productCode.code,
      versionName = this.versionName,
      buildNumber = this.buildNumber
    )
  }

  override suspend fun findInstalledTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> {
    val installedTools = toolManager.model.value.values.map { it.tool }.filterIsInstance<InstalledTool>()
    val candidates = installedTools.mapNotNull { it.toUniversalIdeaToolBuildDescriptor() }

    return find(candidates, rules)
  }

  override suspend fun findAvailableTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> {
    // Every build of every version of every catalog tool becomes its own candidate, so one tool
    // can contribute many descriptors.
    val candidates = availableTools.value.tools.values.flatMap { tool ->
      tool.versions.flatMap { version ->
        version.builds.mapNotNull { build ->
          ToolBuild(
            tool = tool.tool,
            version = version.version,
            build = build
          ).toUniversalIdeaToolBuildDescriptor()
        }
      }
    }

    return find(candidates, rules)
  }

  override suspend fun findLatestAvailableTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor? {
    // Picks the matching descriptor with the greatest buildNumber under its natural ordering, and
    // returns null when nothing matches.
    return findAvailableTools(rules).maxByOrNull { it.buildNumber }
  }
}
