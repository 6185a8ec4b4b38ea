@file:JvmName("ClientToolExtensionKt")

package com.jetbrains.toolbox.tools.model

/**
 * Exposes the client extension of a [EphemeralTool].
 * Null when the tool has no [ClientToolExtension].
 */
val EphemeralTool.clientExtension: ClientToolExtension?
  get() = extensions.asSequence().filterIsInstance<ClientToolExtension>().firstOrNull()
