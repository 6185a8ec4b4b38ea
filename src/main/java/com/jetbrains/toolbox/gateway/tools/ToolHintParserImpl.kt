/*
 * Turns an IDE hint into search rules: a product-code rule unless the first component is the
 * wildcard, plus a build-number rule for each non-wildcard build component.
 */
package com.jetbrains.toolbox.gateway.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule

private const val wildcard = "*"

private const val separator = '-'

class ToolHintParserImpl : ToolHintParser {
  override fun parse(ideHint: String): Set<ToolSearchRule> {
    require(ideHint.isNotBlank()) { "Ide hint cannot be empty" }
    val components = ideHint.split(separator)
    require(components.size <= 2) { "Ide hint can't have more than two components: product code and build number" }
    val productCodeRule = if (components[0] != wildcard) ProductCodeRule(components[0]) else null
    // mapIndexedNotNull keeps each component's original index, so a dropped wildcard still counts
    // toward later positions; a hint without a separator yields no build rules.
    val buildNumberRules =
      components.getOrNull(1)?.let { BuildNumber.versionRegex.split(it).mapIndexedNotNull { index, version ->
        if (version == wildcard) {
          null
        }
        else {
          // An empty build part, as after the trailing separator in "IU-", fails here.
          require(version.isNotBlank()) { "" }
          BuildNumberRule(version, index)
        }
      } }.orEmpty()
    return setOfNotNull(productCodeRule) + buildNumberRules
  }
}
