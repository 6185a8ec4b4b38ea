/*
 * Pairs a readable action name, which shows up in failure logs, with the CLI arguments for
 * listing, installing or uninstalling VSCode extensions.
 */
package com.jetbrains.toolbox.intellij.plugins

data class VSCodeCommand(val name: String, val args: List<String>) {
  companion object {
    fun listExtensions() = VSCodeCommand("list VSCode plugins", listOf("--list-extensions"))
    /**
     * pluginId only names the action, while pathOrId becomes the install argument.
     */
    fun installExtension(pluginId: String, pathOrId: String) = VSCodeCommand("install Visual Studio Code plugin $pluginId", listOf("--force", "--install-extension", pathOrId))
    fun unInstallExtension(pluginId: String) = VSCodeCommand("uninstall Visual Studio Code plugin $pluginId", listOf("--force", "--uninstall-extension", pluginId))
  }
}
