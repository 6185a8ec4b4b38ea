/*
 * Holds regex pattern strings for hostnames and an optional user prefix.
 */
package com.jetbrains.toolbox

class HostResolver {
    private val hostPattern: String = "([a-z0-9]+\\.?)+\\.[a-z]+"
    private val userNamePattern = "([a-z0-9]+@)?"
}
