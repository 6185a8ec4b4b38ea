/*
 * Wraps fetched remote values by id and hands them out typed; a null id, a missing entry or a
 * value of the wrong type each give null.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlin.jvm.JvmInline

@JvmInline
value class RemoteDataSnapshot(private val data: Map<DataIdDto, Any?>) {

  operator fun get(id: DataIdDto.ImageIdDto?): ImageId? {
    val imageId = id?.let { data[it] }
    return imageId as? ImageId
  }

  operator fun get(id: DataIdDto.TextIdDto?): String? =
    id?.let { data[it] } as? String

}
