/*
 * Declares one suspending operation whose implementations make sure forced settings are applied.
 */
package com.jetbrains.toolbox.enterprise.settings

interface EnterpriseForcedSettingsChecker {
  suspend fun ensureForcedSettingsAreApplied()
}
