/*
 * Plain-string form of a recent ship for kotlinx serialization; the nullable descriptor needs a
 * contextually registered serializer.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
internal data class RecentShipInfoSerializable(
  val shipType: String,
  val shipParams: String,
  val shipState: Map<String, String>,
  @Contextual val shipBundleDescriptor: ShipDescriptor? = null,
  val meta: Map<String, String>
)
