/*
 * Maps a ShipId to its id string and back through its constructor.
 */
package com.jetbrains.toolbox.fleet.core

internal class ShipIdSerializer : StringSerializer<ShipId>(ShipId::id, ::ShipId)
