/*
 * Pairs a path with its tool; equality compares both values.
 */
package com.jetbrains.toolbox.project.intellij

import okio.Path

data class RecentProjectsFile(val path: Path, val tool: RecentProjectsTool)
