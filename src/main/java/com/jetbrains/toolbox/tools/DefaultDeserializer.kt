/*
 * Lists deserializer kinds; Extension is the only constant defined here.
 */
package com.jetbrains.toolbox.tools

enum class DefaultDeserializer {
    Extension
}
