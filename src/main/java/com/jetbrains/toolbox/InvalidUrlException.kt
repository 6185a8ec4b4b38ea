/*
 * Defines an exception whose message is the error string it is given.
 */
package com.jetbrains.toolbox

class InvalidUrlException(private val error: String) : Exception(error)
