package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.Flow

/**
 * Creates the empty value array, one slot per flow in [flowArray], that the combine operator fills.
 */
internal class RequiredParamsArray(
    private val flowArray: Array<Flow<String?>>,
) : () -> Array<String?> {

    /**
     * The size must match flowArray so that each flow gets exactly one slot.
     */
    override fun invoke(): Array<String?> = arrayOfNulls(flowArray.size)
}
