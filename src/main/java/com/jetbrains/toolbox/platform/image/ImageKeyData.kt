/*
 * Concrete image key that pairs a qualifier with a name and prints as qualifier:shortName.
 */
package com.jetbrains.toolbox.platform.image

internal data class ImageKeyData(
    val qualifier: String,
    val shortName: String
) : ImageKey {
    override fun toString(): String = "$qualifier:$shortName"
}
