/*
 * Koin module that wires up the Fleet counterpart manager, FleetManager and FleetProtocolHandler.
 * The first two read the available-tools state flow from AvailableToolProvider.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val fleetModule = module {
  single<ToolCounterpartManager>(named("fleetToolManager")) {
    FleetToolCounterpartManager(
      get(),
      get<AvailableToolProvider>().state
    )
  }
  single {
    FleetManager(
      get(),
      get<AvailableToolProvider>().state
    )
  }
  single {
    FleetProtocolHandler(
      get(),
      get(named("fleetToolManager")),
      get(),
      get(),
      get(),
      get(),
      get(),
      get()
    )
  } bind ProtocolHandler::class
}
