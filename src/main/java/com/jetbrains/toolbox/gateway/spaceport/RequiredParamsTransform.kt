package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts the values produced by the combine operator into a boolean
 * "all parameters filled" check and emits it.
 */
internal class RequiredParamsTransform {
    suspend fun FlowCollector<Boolean>.emitAllFilled(values: Array<String?>) {
        val params = values.toList()
        // An empty array emits true, because all() holds when there are no values.
        emit(params.all { it != null })
    }
}
