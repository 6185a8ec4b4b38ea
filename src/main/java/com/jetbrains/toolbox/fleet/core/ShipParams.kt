/*
 * Holds a ship's parameters as one configuration string, read directly by serializers.
 */
package com.jetbrains.toolbox.fleet.core

data class ShipParams(val config: String)
