/*
 * Identifies a product by its ApplicationType, as a serializable inline ProductId.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ToolId(val value: ApplicationType) : ProductId
