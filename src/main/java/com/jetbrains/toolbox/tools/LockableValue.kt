/*
 * Pairs a value of any type with a flag marking whether it is locked.
 */
package com.jetbrains.toolbox.tools

data class LockableValue<T>(val value: T, val isLocked: Boolean)
