/*
 * Wraps an enterprise plugin source string as an inline serializable value.
 */
package com.jetbrains.toolbox.enterprise.plugins

import kotlin.jvm.JvmInline

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class EnterprisePluginSource(val value: String)
