/*
 * Maps each image type to its file extension and media type, and adds functions with explicit JVM
 * names for Java callers.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.mime.MediaType
import com.jetbrains.toolbox.common.mime.MediaTypes
import com.jetbrains.toolbox.platform.image.ImageType

val ImageType.fileExtension : FileExtension
    get() = when(this) {
        ImageType.SVG -> FileExtension("svg")
        ImageType.PNG -> FileExtension("png")
    }

val ImageType.mediaType : MediaType
    get() = when(this) {
        ImageType.SVG -> MediaTypes.Image.SVG
        ImageType.PNG -> MediaTypes.Image.PNG
    }

/**
 * Distinct JVM names are needed because this function, the extension below and the fileExtension
 * getter would all compile to a static getFileExtension(ImageType).
 */
@JvmName("fileExtensionOf")
fun getFileExtension(type: ImageType): FileExtension = type.fileExtension

@JvmName("fileExtensionOfType")
fun ImageType.getFileExtension(): FileExtension = fileExtension

/**
 * Renamed for the same reason: the mediaType getter already compiles to getMediaType(ImageType).
 */
@JvmName("mediaTypeOf")
fun getMediaType(type: ImageType): MediaType = type.mediaType
