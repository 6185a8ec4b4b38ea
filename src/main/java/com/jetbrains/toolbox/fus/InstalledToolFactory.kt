/*
 * Creates a new FusFieldDescriptions.Tool with default arguments each time it is invoked.
 */
package com.jetbrains.toolbox.fus

private object InstalledToolFactory : () -> FusFieldDescriptions.Tool {

  override fun invoke(): FusFieldDescriptions.Tool = FusFieldDescriptions.Tool()
}
