/*
 * Pairs a setting value with whether that setting is locked.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class LockableValue<T>(val value: T, val isLocked: Boolean)
