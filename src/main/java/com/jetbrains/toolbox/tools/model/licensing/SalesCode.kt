/*
 * Wraps a sales code string as a serializable, inline ProductId.
 */
package com.jetbrains.toolbox.tools.model.licensing

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class SalesCode(val value: String) : ProductId
