@file:JvmName("ToolExtensionKt")

package com.jetbrains.toolbox.tools.model

/**
 * Gives the given [block] a chance to tweak any extensions implementing [E] bound to the current tool.
 * If there are no extensions of this type, this is a no-op.
 */
inline fun <reified E : ToolExtension> InstalledTool.withModifiedExtension(
  block: E.() -> E
): InstalledTool = copy(
  extensions = extensions.map { if (it is E) block(it) else it }
)

/**
 * Gives the given [block] a chance to modify an extension implementing [E] on the current tool.
 * If no extension of this type already exists, one may be created via [block].
 */
inline fun <reified E : ToolExtension> InstalledTool.withExtension(
  block: E?.() -> E
): InstalledTool =
  if (extensions.any { it is E }) {
    // Here the block always receives an existing extension, never null, and every matching
    // extension is transformed.
    withModifiedExtension(block)
  } else {
    // The new extension goes at the end; existing ones keep their order.
    copy(extensions = extensions + block(null))
  }

/**
 * Removes all extensions implementing [E] from the current tool, if any.
 */
inline fun <reified E : ToolExtension> InstalledTool.withoutExtension(): InstalledTool =
  copy(extensions = extensions.filter { it !is E })
