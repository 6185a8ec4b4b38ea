/*
 * Sealed marker type for product identifiers, implemented by SalesCode and ToolId.
 */
package com.jetbrains.toolbox.tools.model.licensing

import kotlinx.serialization.Serializable

@Serializable
sealed interface ProductId
