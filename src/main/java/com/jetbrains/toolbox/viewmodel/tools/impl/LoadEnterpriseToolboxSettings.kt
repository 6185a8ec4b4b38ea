/*
 * Returns the provider's settings StateFlow unchanged and without suspending, so collectors must
 * handle a null value.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider

import kotlinx.coroutines.flow.StateFlow

internal fun EnterpriseToolboxSettingsProvider.loadEnterpriseToolboxSettings(): StateFlow<EnterpriseToolboxSettings?> =
    settings
