/*
 * Wraps a machine config; with no equals override, instances compare by identity.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

class ToolboxEnterpriseMachineConfigSuggestion(val config: TbeMachineConfig) {
    override fun toString(): String = "ToolboxEnterpriseMachineConfigSuggestion(config=$config)"
}
