/*
 * Describes an enterprise change to apply to tools: either an Update carrying settings or Clearing
 * with none, and the sealed hierarchy keeps when-expressions over it exhaustive.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption

sealed class EnterpriseToolUpdates {
  /**
   * Every field defaults to null or false, so callers can pass only the fields they need;
   * data-class equality compares all six.
   */
  data class Update(
    val vmOptions: List<EnterpriseVmOption>? = null,
    val predefinedVmOptions: List<String>? = null,
    val disabledPlugins: List<EnterpriseSetting>? = null,
    val notDisabledPlugins: List<EnterpriseSetting>? = null,
    val requiredPlugins: List<EnterpriseRequiredPluginSetting>? = null,
    val doesContainImmediateDisabledPluginsUpdate: Boolean = false
  ) : EnterpriseToolUpdates()

  data object Clearing : EnterpriseToolUpdates()
}
