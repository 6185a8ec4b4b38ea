/*
 * Pairs a serializable setting value with a forced flag that defaults to false.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseToolboxSetting<T>(val value: T, val forced: Boolean = false)
