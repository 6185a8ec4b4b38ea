/*
 * Supplies the calculator's MissingVmOptionsFile result without looking at any tool or file.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator

internal class MissingVmOptionsFileProvider() {
    suspend fun provide() = EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile
}
