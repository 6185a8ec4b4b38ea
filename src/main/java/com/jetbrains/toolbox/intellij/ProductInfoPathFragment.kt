/*
 * Joins productVendor and dataDirectoryName into a relative path, or null if either is missing;
 * vendor A with name B gives A/B.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ProductInfo
import okio.Path.Companion.toPath

internal fun getPathFragment(productInfo: ProductInfo) = productInfo.productVendor
    ?.toPath()
    ?.let { basePath ->
        productInfo.dataDirectoryName
            ?.let { relativePath ->
                basePath / relativePath
            }
    }
