/*
 * Maps a personal parameter, keyed by parameterId, to either an environment variable or a file at
 * a mount path, as a closed set of serializable variants.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PersonalParameterMapping {
    abstract val parameterId: String

    /**
     * The SerialName string, not the Kotlin class name, identifies this variant in serialized
     * form, so changing it breaks decoding of existing data.
     */
    @Serializable
    @SerialName("RdPersonalParameterMapping.EnvVarParameter")
    data class EnvVarParameter(
        val envName: String,
        override val parameterId: String,
    ) : PersonalParameterMapping()

    @Serializable
    @SerialName("RdPersonalParameterMapping.FileParameter")
    data class FileParameter(
        val mntPath: String,
        override val parameterId: String,
    ) : PersonalParameterMapping()
}
