package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.api.remoteDev.TabDefinition

/**
 * What an environment's view shows: the tabs its provider declares and the settings sections it allows
 * (null: all of them).
 */
data class ViewContentConfig(val pageTabs: List<TabDefinition>, val availableSettings: Set<SettingsSection>?)
