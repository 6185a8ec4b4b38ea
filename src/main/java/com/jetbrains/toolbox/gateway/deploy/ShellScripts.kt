/*
 * Flattens a multi-line shell script onto one line by dropping comments and blank lines.
 */
package com.jetbrains.toolbox.gateway.deploy

fun List<String>.removeCommentsAndShellLine(): List<String> =
  filterNot { it.trim().startsWith("#") }
    .map { line ->
      line.substringBefore("# ")
    }.filterNot { it.isBlank() }

/**
 * Joins with a space after openers such as "{" or " then", and with "; " otherwise.
 */
fun String.asOneliner(): String = lines().removeCommentsAndShellLine().fold("") { acc, s ->
  if (
    acc.isEmpty() ||
    acc.endsWith("{") ||
    acc.endsWith(" then") ||
    acc.endsWith(" in") ||
    acc.endsWith(";;") ||
    acc.endsWith("else") ||
    acc.endsWith(" do")
  ) "$acc $s"
  else "$acc; $s"
}
