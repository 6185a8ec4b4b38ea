/*
 * Narrows each AvailableVersions snapshot to its first version whose qualityName matches, then
 * forwards that version to the wrapped collector.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.FlowCollector

@PublishedApi
internal class QualityVersionCollector<T>(
    private val collector: FlowCollector<AvailableVersions.Version>,
    val qualityName: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null snapshot or one with no matching quality emits nothing, so downstream sees only
        // matching versions.
        val newValue = value as AvailableVersions?
        val newVersion = newValue?.versions?.firstOrNull { it.qualityName == qualityName }

        if (newVersion != null) {
            collector.emit(newVersion)
        }
    }
}
