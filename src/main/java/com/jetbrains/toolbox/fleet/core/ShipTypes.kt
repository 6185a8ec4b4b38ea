package com.jetbrains.toolbox.fleet.core

/** Identifies a ship (a workspace of the Fleet tool) in its recent-ships state file. */
data class ShipId(val id: String)

/** The kind of a ship, as the state file names it. */
data class ShipType(val type: String)

/** A ship's saved state: the state file's key/value map for it. */
data class ShipState(val data: Map<String, String>)

/** The signature of a ship bundle, kept as the state file gives it. */
data class ShipSignature(val value: String)
