/*
 * Opaque identifier type for images that hides how a key is built.
 */
package com.jetbrains.toolbox.platform.image

sealed interface ImageKey
