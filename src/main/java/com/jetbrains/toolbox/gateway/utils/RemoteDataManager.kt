/*
 * Fetches the values for a batch of data ids as one snapshot.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto

interface RemoteDataManager {
  suspend fun getAll(dataIds: Iterable<DataIdDto>): RemoteDataSnapshot
}
