/*
 * Creates a new FusFieldDescriptions.ToolSettings with default arguments each time it is invoked.
 */
package com.jetbrains.toolbox.fus

private object ToolSettingsFactory : () -> FusFieldDescriptions.ToolSettings {

  override fun invoke(): FusFieldDescriptions.ToolSettings = FusFieldDescriptions.ToolSettings()
}
