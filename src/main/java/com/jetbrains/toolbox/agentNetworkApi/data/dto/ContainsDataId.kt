/*
 * Exposes an object's data ids so collectDataIdsFrom can gather them.
 */
package com.jetbrains.toolbox.agentNetworkApi.data.dto

interface ContainsDataId {
    val allDataIds: Set<DataIdDto>
}
