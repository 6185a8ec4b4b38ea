/*
 * Wraps a nullable AvailableVersions flow so that each collection subscribes to the source anew,
 * emitting at most one version of the chosen quality per snapshot.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QualityVersionFlow(
    private val source: Flow<AvailableVersions?>,
    val qualityName: String
) : Flow<AvailableVersions.Version> {

    override suspend fun collect(collector: FlowCollector<AvailableVersions.Version>) {
        source.collect(QualityVersionCollector(collector, qualityName))
    }
}
