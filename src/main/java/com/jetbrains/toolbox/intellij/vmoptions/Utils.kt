/*
 * Reads the IDE's directory overrides from the idea.*.path system properties in a set of VM
 * options. Each value is wrapped as a PathWithVariables.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.tools.model.IDEDirectories

/**
 * These are the same four properties that getIDEDirectories reads.
 */
private val ideaDirectoryPathProperties = setOf(
  "idea.config.path",
  "idea.system.path",
  "idea.log.path",
  "idea.plugins.path"
)

fun getIdeaDirectoryPathProperties(): Set<String> = ideaDirectoryPathProperties

private fun VmOptionsProvider.extractDirectory(property: String): PathWithVariables? {
  // A missing property leaves that directory null in IDEDirectories.
  val vmOption = getSystemProperty(property) ?: return null
  return PathWithVariables(vmOption.value)
}

fun VmOptionsProvider.getIDEDirectories(): IDEDirectories =
  IDEDirectories(
    system = extractDirectory("idea.system.path"),
    config = extractDirectory("idea.config.path"),
    logs = extractDirectory("idea.log.path"),
    plugins = extractDirectory("idea.plugins.path"))
