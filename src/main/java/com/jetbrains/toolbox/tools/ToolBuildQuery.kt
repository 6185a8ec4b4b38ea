package com.jetbrains.toolbox.tools

/** Finds installed and available tool builds by rules; the IntelliJ-based query is the one there is. */
typealias ToolBuildQuery = IntellijToolBuildQuery
