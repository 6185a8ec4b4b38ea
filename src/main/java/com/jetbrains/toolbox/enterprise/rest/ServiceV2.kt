/*
 * Root of a sealed serializable hierarchy; JSON picks each subclass by its "type" field.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator(discriminator = "type")
sealed class ServiceV2
