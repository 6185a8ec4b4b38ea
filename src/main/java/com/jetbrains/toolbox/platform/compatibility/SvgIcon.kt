/*
 * Adapts the deprecated SvgIcon to the newer image types. The icon's bytes become SVG ImageData,
 * with a flag set only for Masked icons, and that data is wrapped as an ImageResource.
 */
package com.jetbrains.toolbox.platform.compatibility

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataResource

@Deprecated("Deprecated together with `SvgIcon`")
fun SvgIcon.toImageData(): ImageData = ImageData(bytes, ImageType.SVG, type == SvgIcon.IconType.Masked)

@Deprecated("Deprecated together with `SvgIcon`")
fun SvgIcon.toImageDataResource(): ImageResource = ImageDataResource(toImageData())
