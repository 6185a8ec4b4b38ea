package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.project.IconSet

/**
 * The icon set as an image that shows its light or dark icon as the theme is.
 */
fun IconSet.getImage(): Image = image(light, dark)

@JvmName("imageOf")
fun getImage(iconSet: IconSet): Image = iconSet.getImage()
