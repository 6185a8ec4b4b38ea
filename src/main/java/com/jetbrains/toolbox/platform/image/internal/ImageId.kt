/*
 * Plain string identifier for an image that is inlined at runtime and prints as the raw id.
 */
package com.jetbrains.toolbox.platform.image.internal

import kotlinx.serialization.Serializable

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@JvmInline
@Serializable
value class ImageId(val id: String) {
  override fun toString(): String = id
}
