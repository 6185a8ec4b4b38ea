/*
 * Builds the four system properties that the changes calculator looks for in a tool's VM options
 * file. The tool id becomes the app type, the config path becomes the trust value, the auth value
 * is this executable's absolute path, and the platform-update property gets a fixed value. The
 * name list repeats the same four constants, so a new property must be added in both places.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class EnterprisePredefinedVmOptionsProvider(private val executablePathProvider: ExecutablePathProvider) {

  fun getPredefinedSystemVmOptions(toolInstance: ToolInstance, configPath: Path): List<VmOption.System> {
    return listOf(
      VmOption.createSystemOption(APP_TYPE_OPTION_NAME, toolInstance.tool.toolId.toString()),
      VmOption.createSystemOption(TRUST_OPTION_NAME, configPath.toString()),
      VmOption.createSystemOption(NO_PLATFORM_UPDATE_OPTION_NAME, "IDE-Services"),
      VmOption.createSystemOption(AUTH_OPTION_NAME, executablePathProvider.absolutePath)
    )
  }

  /**
   * Same names as the options built above but in a different order, so callers should not pair the
   * two lists by index.
   */
  fun getPredefinedSystemVmOptionsNames(): List<String> = listOf(
    TRUST_OPTION_NAME,
    AUTH_OPTION_NAME,
    APP_TYPE_OPTION_NAME,
    NO_PLATFORM_UPDATE_OPTION_NAME,
  )

  private companion object {

    const val TRUST_OPTION_NAME = "jetbrains.tbe.trust"

    const val AUTH_OPTION_NAME = "jetbrains.tbe.auth"

    const val APP_TYPE_OPTION_NAME = "jetbrains.tbe.appType"

    const val NO_PLATFORM_UPDATE_OPTION_NAME = "ide.no.platform.update"
  }

}
