/*
 * Exposes one icon per IDE product, each read from an SVG file in a single classpath folder. All
 * fields are initialized together when the object is first accessed, and callers pick the field
 * for the product they show.
 */
package com.jetbrains.toolbox.gateway.spaceport.utils

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader

/**
 * Icons of the IDEs a CodeCanvas environment can run, from the "images/products/" resources.
 */
object ProductIcons {
    /**
     * Every field below resolves its file name against this folder, so moving the icons means
     * changing only this path.
     */
    private val reader = jvmResourceReader("images/products/")

    val clion: ImageResource = reader.image("clion.svg", false)
    val fleet: ImageResource = reader.image("fleet.svg", false)
    val goland: ImageResource = reader.image("goland.svg", false)
    val idea: ImageResource = reader.image("idea.svg", false)
    val phpstorm: ImageResource = reader.image("phpstorm.svg", false)
    val pycharm: ImageResource = reader.image("pycharm.svg", false)
    val rider: ImageResource = reader.image("rider.svg", false)
    val rubymine: ImageResource = reader.image("rubymine.svg", false)
    val rustrover: ImageResource = reader.image("rustrover.svg", false)
    val webstorm: ImageResource = reader.image("webstorm.svg", false)
    /**
     * The file name is all lower case, unlike the field name.
     */
    val vsCode: ImageResource = reader.image("vscode.svg", false)
}
