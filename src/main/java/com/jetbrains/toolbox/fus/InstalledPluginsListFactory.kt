/*
 * Creates a new FusFieldDescriptions.InstalledPluginsList with default arguments each time it is
 * invoked.
 */
package com.jetbrains.toolbox.fus

private object InstalledPluginsListFactory : () -> FusFieldDescriptions.InstalledPluginsList {

  override fun invoke(): FusFieldDescriptions.InstalledPluginsList = FusFieldDescriptions.InstalledPluginsList()
}
