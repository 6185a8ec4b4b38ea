/*
 * Four outcomes of a check: fine, cannot check, or needing registration or deregistration.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

enum class CheckResult {
  OK,
  CANNOT_CHECK,
  REGISTRATION_NEEDED,
  DEREGISTRATION_NEEDED
}
