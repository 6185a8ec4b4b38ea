/*
 * Maps an empty collection to null and otherwise returns it with its own type.
 */
package com.jetbrains.toolbox.common.extensions

val <T, R : Collection<T>> R.nullIfEmpty: R? get() = if (isEmpty()) null else this
