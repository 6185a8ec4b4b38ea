/*
 * Lists the three flavors an application instance can run as.
 */
package com.jetbrains.toolbox

enum class AppFlavor {
    MainInstance,
    SecondaryInstance,
    Frontend
}
