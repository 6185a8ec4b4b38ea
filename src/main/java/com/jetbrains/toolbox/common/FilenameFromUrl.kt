/*
 * Keeps the text after the last '/', cuts from the last '?', then drops every character except
 * ASCII letters, digits, hyphens and dots.
 */
package com.jetbrains.toolbox.common

fun filenameFromUrl(url: String) = url
    .substringAfterLast('/')
    .substringBeforeLast('?')
    .replace(incorrectSymbolsRegex, "")

private val incorrectSymbolsRegex = "[^a-zA-Z0-9\\-.]".toRegex()
