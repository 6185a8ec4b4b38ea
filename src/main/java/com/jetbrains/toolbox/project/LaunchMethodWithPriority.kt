/*
 * Bundles a launch method with its priority in one value that is compared by content.
 */
package com.jetbrains.toolbox.project

data class LaunchMethodWithPriority(val method: LaunchMethod, val priority: LaunchMethodPriority)
