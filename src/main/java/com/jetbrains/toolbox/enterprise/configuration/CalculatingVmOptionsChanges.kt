/*
 * Always returns the MissingVmOptionsFile result, without reading or comparing any VM options.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator

internal suspend fun calculatingVmOptionsChanges(): EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile =
    EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile
