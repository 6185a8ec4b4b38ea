/*
 * Declares the /ide/exit service, whose request carries three flags and whose answer carries no
 * data (Unit).
 */
package com.intellij.station.comms.common.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** Asks an IDE to exit. */
@Serializable
data class IdeExitRequest(
  val saveProjects: Boolean,
  val force: Boolean,
  val restart: Boolean,
)

object IdeExitService : KotlinServiceMetaInfo<IdeExitRequest, Unit>(IdeExitRequest.serializer(), Unit.serializer()) {
  override val endpoint: String get() = "/ide/exit"
}
