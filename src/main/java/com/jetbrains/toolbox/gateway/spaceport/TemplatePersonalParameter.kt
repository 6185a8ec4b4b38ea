/*
 * Per-user template parameters as a serializable sealed hierarchy with an environment-variable
 * kind and a file kind; in polymorphic kotlinx serialization, the SerialName values are the type
 * discriminators that tell the two apart.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class TemplatePersonalParameter {
  /**
   * Both kinds default this to true, so a parameter is mandatory unless input sets it false.
   */
  abstract val required: Boolean
  abstract val description: String?

  @Serializable
  @SerialName("DevConfigurationPersonalParameter.EnvVarParameter")
  data class EnvVarParameter(
    override val required: Boolean = true,
    val name: String,
    override val description: String? = null
  ) : TemplatePersonalParameter()

  /**
   * Same shape as EnvVarParameter, but it names a file path instead of a variable name.
   */
  @Serializable
  @SerialName("DevConfigurationPersonalParameter.FileParameter")
  data class FileParameter(
    override val required: Boolean = true,
    val path: String,
    override val description: String? = null
  ) : TemplatePersonalParameter()
}
