package com.intellij.station.comms.common.utils

import kotlinx.serialization.Serializable

enum class ImageType { SVG, PNG }

/** An image sent over the Station: its format and its encoded bytes. */
@Serializable
class Image(val type: ImageType, val bytes: ByteArray)
