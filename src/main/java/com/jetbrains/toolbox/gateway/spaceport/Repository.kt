/*
 * Serializable record that pairs a repository's className and name with a Status that may be null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class Repository(val className: String, val name: String, val status: Status?)
