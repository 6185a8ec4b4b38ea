/*
 * Koin wiring: getAll gives the dispatcher every definition bound to ProtocolHandler.
 */
package com.jetbrains.toolbox.protocolhandler

import org.koin.dsl.bind
import org.koin.dsl.module

val protocolHandlerModule = module {
  single { JetBrainsProtocolHandler(getAll()) }

  // bind exposes this handler to getAll.
  single { InternalModeProtocolHandler(get(), get(), get(), get(), get(), get()) } bind ProtocolHandler::class
}
