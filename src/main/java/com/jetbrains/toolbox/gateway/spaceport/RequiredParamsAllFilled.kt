package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.StateFlow

/**
 * Evaluates whether all required parameter values in provided [flows] are filled.
 */
internal class RequiredParamsAllFilled(
    private val flows: List<StateFlow<String?>>,
) : () -> Boolean {

    /** Returns `true` when every flow's current [StateFlow.value] is non-null. */
    override fun invoke(): Boolean =
        flows.map { it.value }.all { it != null }
}
