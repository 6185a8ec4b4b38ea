/*
 * Lists the supported IDE products with their icons and maps IDE type names, plus two IntelliJ
 * aliases, to those products.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.gateway.spaceport.utils.ProductIcons
import com.jetbrains.toolbox.platform.image.ImageResource

/**
 * Each constant carries the icon shown for its product.
 */
internal enum class IdeProduct(val icon: ImageResource) {
    CLION(ProductIcons.clion),
    FLEET(ProductIcons.fleet),
    GOLAND(ProductIcons.goland),
    IDEA(ProductIcons.idea),
    PHPSTORM(ProductIcons.phpstorm),
    PYCHARM(ProductIcons.pycharm),
    RIDER(ProductIcons.rider),
    RUBYMINE(ProductIcons.rubymine),
    RUSTROVER(ProductIcons.rustrover),
    WEBSTORM(ProductIcons.webstorm),
    VSCODE(ProductIcons.vsCode)
}

/** The product of a CodeCanvas IDE type id ("Idea", "GoLand", "VSCode"...), matched without regard to case. */
internal val ideMapping: Map<String, IdeProduct> = sortedMapOf<String, IdeProduct>(String.CASE_INSENSITIVE_ORDER).apply {
    // Enum names are keys, so "rider" or "Rider" finds RIDER through the case-insensitive
    // comparator.
    IdeProduct.entries.forEach { put(it.name, it) }
    // Aliases for IDEA; they do not clash with the "IDEA" key under this comparator.
    put("IntelliJ", IdeProduct.IDEA)
    put("IntelliJIdea", IdeProduct.IDEA)
}
