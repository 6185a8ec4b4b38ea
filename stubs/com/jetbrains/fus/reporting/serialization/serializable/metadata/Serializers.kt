// Stand-in for com.jetbrains.fus.reporting.serialization.serializable.metadata (not served by any registry here).
package com.jetbrains.fus.reporting.serialization.serializable.metadata

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.serialization.KSerializer

object EventGroupRemoteDescriptorsSerializer : KSerializer<EventGroupRemoteDescriptors> by EventGroupRemoteDescriptors.serializer()
