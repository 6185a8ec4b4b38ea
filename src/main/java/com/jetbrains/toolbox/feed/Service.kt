package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A tooling service listed in the feed's "services"; only the id is required, a service generator
 * starts from the id alone until the feed brings the rest.
 */
@Serializable
data class Service(
  @Serializable(with = FeedInterningStringSerializer::class) val id: String,
  @Serializable(with = FeedInterningStringSerializer::class) val name: String = id,
  @Serializable(with = FeedInterningStringSerializer::class) val description: String = "",
  @SerialName("product_overview") val productOverview: ProductOverview = ProductOverview(),
  @SerialName("icon_url") val icon: DataUrl? = null,
)
