/*
 * Checks the TOOLBOX_AUTOMATED_TEST system property, or else the environment variable, for a
 * case-insensitive "true".
 */
package com.jetbrains.toolbox.util

fun isAutomatedTest(): Boolean {
    return ((System.getProperty("TOOLBOX_AUTOMATED_TEST") ?: System.getenv("TOOLBOX_AUTOMATED_TEST")).toBoolean())
}
