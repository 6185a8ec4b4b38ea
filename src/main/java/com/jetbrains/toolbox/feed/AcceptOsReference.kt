/*
 * Exposes acceptOS as a function value for filtering operating system strings.
 */
package com.jetbrains.toolbox.feed

internal object AcceptOsReference : (String) -> Boolean {
  override fun invoke(os: String): Boolean {
    return acceptOS(os)
  }
}
