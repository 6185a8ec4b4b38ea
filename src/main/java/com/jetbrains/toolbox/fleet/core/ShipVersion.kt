/*
 * Keeps a version string private; data-class equality and toString still use it.
 */
package com.jetbrains.toolbox.fleet.core

data class ShipVersion(private var version: String)
