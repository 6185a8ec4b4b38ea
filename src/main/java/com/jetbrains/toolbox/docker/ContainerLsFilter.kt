/*
 * Defines the filters that can narrow a container listing, currently by label.
 */
package com.jetbrains.toolbox.docker

sealed interface ContainerLsFilter {
    data class Label(
        val key: String,
        val value: String? = null
    ) : ContainerLsFilter
}
