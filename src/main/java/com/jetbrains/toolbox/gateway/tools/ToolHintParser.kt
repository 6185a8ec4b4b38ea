package com.jetbrains.toolbox.gateway.tools

import com.jetbrains.toolbox.tools.ToolSearchRule

/**
 * A hint made only of wildcards gives an empty rule set, which the examples below treat as
 * matching everything.
 */
interface ToolHintParser {

  /**
   * Converts the [ideHint] to a set of [ToolSearchRule].
   *
   * @throws IllegalArgumentException when the hint cannot be parsed
   *
   * The [ideHint] must have the following format:
   *
   * `productCode` [separator] `buildNumber`
   *
   * `buildNumber` is split into components by the regex in [BuildNumber.versionRegex].
   *
   * Each component of [ideHint] can be a wildcard represented by the constant [wildcard]
   * or omitted altogether (for `buildNumber`).
   *
   * Examples:
   * * `*-*`: matches everything
   * * `IU-*`: matches Ultimate
   * * `IU-231.ee.2.4`
   *
   */
  fun parse(ideHint: String): Set<ToolSearchRule>

}
