/*
 * Identifies a ship bundle by name, version, layers, optional signature and metadata.
 */
package com.jetbrains.toolbox.fleet.core

data class ShipDescriptor(
  private var name: String,
  private var version: ShipVersion,
  private var layers: Map<Any, Any>,
  private var signature: ShipSignature?,
  private var meta: Map<String, String>
)
