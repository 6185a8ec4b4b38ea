package com.jetbrains.toolbox.feed

/** A piece of a command-line token: literal text or a `$name` template to substitute. */
internal sealed interface TokenPart {
  data class StringLiteral(val value: String) : TokenPart
  data class Template(val name: String) : TokenPart
}
