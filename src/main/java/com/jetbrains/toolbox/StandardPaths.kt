package com.jetbrains.toolbox

/**
 * Standard paths and directories for the Toolbox App.
 */
object StandardPaths : StandardPathsBase(if (Build.isSNAPSHOT) "Toolbox-Dev" else "Toolbox")
