/*
 * Models per-user parameters as a sealed, serializable set of two variants, an environment
 * variable keyed by name or a file keyed by path; the SerialName strings act as polymorphic type
 * discriminators.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PersonalParameter {
    /**
     * Both variants default this to true when the input omits it.
     */
    abstract val required: Boolean
    abstract val description: String?
    abstract val lastValueId: String?

    @Serializable
    @SerialName("TemplateFilledPersonalParameter.EnvVarParameter")
    data class EnvVarParameter(
        override val required: Boolean = true,
        val name: String,
        override val description: String? = null,
        override val lastValueId: String? = null
    ) : PersonalParameter()


    /**
     * Changing this SerialName breaks decoding of existing encoded data.
     */
    @Serializable
    @SerialName("TemplateFilledPersonalParameter.FileParameter")
    data class FileParameter(
        override val required: Boolean = true,
        val path: String,
        override val description: String? = null,
        override val lastValueId: String? = null
    ) : PersonalParameter()
}
