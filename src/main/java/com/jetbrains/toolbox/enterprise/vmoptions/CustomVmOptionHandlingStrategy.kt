/*
 * Declares a single-method strategy that maps incoming enterprise options, current file options
 * and previously provisioned options to a resulting enterprise option list.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

fun interface CustomVmOptionHandlingStrategy {

  fun process(
    enterpriseVmOptions: List<EnterpriseVmOption>,
    existingVmOptions: List<VmOption>,
    existingEnterpriseVmOptions: List<EnterpriseVmOption>
  ): List<EnterpriseVmOption>

  companion object
}
