/*
 * Supplies one fixed value, returned unchanged by every call to invoke.
 */
package com.jetbrains.toolbox.managers

private class InitialValueProvider<T>(initialValue: T) : () -> T {

    private val initial: T = initialValue

    override fun invoke(): T = initial
}
