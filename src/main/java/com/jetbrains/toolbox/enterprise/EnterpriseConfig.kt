/*
 * Pairs a machine config with its admin-level flag and source file path.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import okio.Path

data class EnterpriseConfig(
  val machineConfig: TbeMachineConfig,
  val isAdminLevel: Boolean,
  val configPath: Path,
)
