package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

/**
 * Sealed and serializable, so each project kind is encoded polymorphically.
 */
@Serializable
sealed interface Project {

    val id: String

    val name: String

    val iconSet: IconSet
    
    object Factory
}
