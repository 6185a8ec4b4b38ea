/*
 * Declares one suspending method that runs a named action and returns its result.
 */
package com.jetbrains.toolbox.fus

interface IDESMetrics {
  suspend fun <T> measureDuration(name: String, action: suspend () -> T): T
}
