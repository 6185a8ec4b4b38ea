/*
 * Supplies a map of HTTP headers tagged with their source.
 */
package com.jetbrains.toolbox.network

interface CustomHeaderContributor {
    val source: CustomHeaderSource
    fun customHeaders(): Map<String, String>
}
