/*
 * Models an applications refresh as a closed set of states. Only Refreshing reports isRunning as
 * true, and both Refreshing and Failed keep the reason that started the refresh.
 */
package com.jetbrains.toolbox

sealed class ApplicationsRefreshStatus {
    abstract val isRunning: Boolean

    data object Initial : ApplicationsRefreshStatus() {
        override val isRunning: Boolean
            get() = false
    }

    /**
     * The private stepId is still part of data class equality and toString, so Refreshing values
     * for different steps are unequal.
     */
    data class Refreshing(
        private val stepId: ApplicationsRefreshStepId,
        val reason: ModelUpdateReason,
    ) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean
            get() = true
    }

    data class FinishedSuccessfully(val reason: ModelUpdateReason) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean
            get() = false
    }

    data class Failed(
        private val stepId: ApplicationsRefreshStepId,
        val reason: ModelUpdateReason,
        val error: Throwable?,
    ) : ApplicationsRefreshStatus() {
        override val isRunning: Boolean
            get() = false
    }
}
