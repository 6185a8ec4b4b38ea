/*
 * Contract for one enterprise configuration step: it maps a tool instance to an updated one, with
 * a generic default display name.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance

interface EnterpriseToolConfigurationStep {
  suspend fun execute(toolInstance: ToolInstance): ToolInstance

  val displayName: LocalizableString
    get() = trl("Configuring…")
}
