/*
 * Contract for one unit of refresh work, which reports its outcome as a Result.
 */
package com.jetbrains.toolbox

interface ApplicationsRefreshStep {
    val refreshStepId: ApplicationsRefreshStepId
    suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit>
}
