/*
 * Exposes an optional custom name, implemented by CompactToolSettings.
 */
package com.jetbrains.toolbox.tools

interface HasCustomName {
    val customName: String?
}
