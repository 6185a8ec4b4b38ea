/*
 * Lets each implementation resolve the four IDE directories for a product, and builds an
 * IDEDirectories value from them.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ProductInfo
import okio.Path

interface IntelliJDefaultDirectoryProvider {
    fun config(productInfo: ProductInfo): Path?
    fun system(productInfo: ProductInfo): Path?
    fun plugins(productInfo: ProductInfo): Path?
    fun logs(productInfo: ProductInfo): Path?

    fun directories(productInfo: ProductInfo): IDEDirectories {
        // Each resolved Path is stringified and wrapped in PathWithVariables, and a null path
        // stays null.
        val configPath = config(productInfo)?.let { PathWithVariables(it.toString()) }
        val systemPath = system(productInfo)?.let { PathWithVariables(it.toString()) }
        val pluginsPath = plugins(productInfo)?.let { PathWithVariables(it.toString()) }
        val logsPath = logs(productInfo)?.let { PathWithVariables(it.toString()) }
        // Arguments go in the order system, config, logs, plugins, which differs from the order
        // the paths are computed above.
        return IDEDirectories(
            systemPath,
            configPath,
            logsPath,
            pluginsPath
        )
    }
}
