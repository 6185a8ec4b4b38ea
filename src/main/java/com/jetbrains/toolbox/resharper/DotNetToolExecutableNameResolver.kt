/*
 * Supplies candidate executable file names for a .NET tool type.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool

interface DotNetToolExecutableNameResolver {
  fun getExecutableNames(type: InstalledDotNetTool.Type): Iterable<String>
}
