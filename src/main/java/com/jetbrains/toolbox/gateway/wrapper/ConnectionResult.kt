/*
 * Models how an environment connection attempt ends: success carrying raw interfaces, or one of
 * three failure kinds.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.RawInterfaces

sealed interface ConnectionResult {
    data class Success(val rawInterfaces: RawInterfaces) : ConnectionResult

    data object Redeploy : Failure
    data object Fatal : Failure
    data object UserCancelled : Failure

    sealed interface Failure : ConnectionResult
}
