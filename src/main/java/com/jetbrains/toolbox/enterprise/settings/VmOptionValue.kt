/*
 * Wraps one VM option string as a serializable value type.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

@Serializable
public data class VmOptionValue(val value: String)
