/*
 * Holds whether IDE analytics is enabled, buildable from factory-parsed data.
 */
package com.jetbrains.tbe.config.machine

data class IdeAnalyticsConfig(val enabled: Boolean) {
    constructor(data: TbeMachineConfigFactory.IdeAnalyticsConfigData) : this(data.enabled)
}
