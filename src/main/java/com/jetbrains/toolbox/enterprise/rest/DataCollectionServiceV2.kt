/*
 * Models a data-collection service entry holding one URL as a serializable ServiceV2 subtype,
 * tagged "data-collection" when serialized polymorphically.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("data-collection")
data class DataCollectionServiceV2(val url: String) : ServiceV2()
