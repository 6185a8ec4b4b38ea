/*
 * Adapts two conversion functions into a DataSerializer that stores each value as a String, using
 * the built-in String serializer.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.builtins.serializer

abstract class StringSerializer<T>(
    private val toString: (T) -> String,
    private val fromString: (String) -> T
) : DataSerializer<T, String>(String.serializer()) {

    override fun fromData(data: String): T = fromString(data)

    override fun toData(value: T): String = toString(value)

}
