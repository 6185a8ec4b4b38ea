/*
 * Remote interface, marked for kotlinx.rpc, through which a caller fetches text or image data by
 * typed id; either result may be null.
 */
package com.jetbrains.toolbox.agentNetworkApi.data

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import kotlinx.rpc.annotations.Rpc

@Rpc
interface NetworkDataService {
  suspend fun getText(id: DataIdDto.TextIdDto): String?

  suspend fun getImageById(id: DataIdDto.ImageIdDto): SerializableImageData?
}
