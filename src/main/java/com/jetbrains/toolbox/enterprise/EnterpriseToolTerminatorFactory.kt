/*
 * Creates an EnterpriseToolTerminator bound to the given enterprise updates.
 */
package com.jetbrains.toolbox.enterprise

interface EnterpriseToolTerminatorFactory {
  fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator
}
