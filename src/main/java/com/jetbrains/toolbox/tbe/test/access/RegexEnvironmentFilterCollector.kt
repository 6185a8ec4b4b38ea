/*
 * Forwards a list of dev environments only when at least one environment id contains a match for
 * the regex.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.FlowCollector

internal class RegexEnvironmentFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val regex: Regex,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value returns here without emitting.
        val envs = value as List<DevEnvironment>? ?: return
        if (envs.any { regex.containsMatchIn(it.id.environmentId) }) {
            collector.emit(value)
        }
    }
}
