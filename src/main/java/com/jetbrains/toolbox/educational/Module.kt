/*
 * Registers the educational feature's components with Koin as singletons, each created once on
 * first request with its constructor arguments resolved by type through get(). Some entries are
 * also bound to a shared interface, so lookups of that interface can reach them alongside their
 * own type.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.educational.progress.EducationalProgressManager
import com.jetbrains.toolbox.educational.progress.EducationalWebsocketProgressClientFactory
import com.jetbrains.toolbox.educational.remdev.SpacelessUrlHandler
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.webserver.WebserverExtension
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val educationalModule = module {
  single {
    EducationalJBALoginManager(get(), get())
  }

  // The eleven get() calls each take their type from the matching constructor parameter, so they
  // must follow that parameter order.
  single {
    EducationalProtocolHandler(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get()
    )
  } bind ProtocolHandler::class

  single {
    // Only the provider's state is passed, read when this singleton is first created.
    EducationalToolManager(get(), get<AvailableToolProvider>().state, get())
  }

  single {
    EducationalToolReconfiguratorFactory(get(), get(), get())
  }

  single {
    JetBrainsAcademyPluginInstaller(get(), get(), get(), get(), get(), get())
  }

  single {
    MarketplacePluginLoader(get(), get<AvailableToolProvider>().state)
  }

  single {
    EducationalProgressManager()
  }

  single {
    EducationalWebsocketProgressClientFactory(get())
  } bind WebsocketClientFactory::class

  single {
    EducationalWebserverExtension(get())
  } bind WebserverExtension::class

  single {
    // The named qualifier selects the ToolCounterpartManager registered under that name, not an
    // unqualified one.
    SpacelessUrlHandler(get(), get(), get(), get(), get(), get(), get<ToolCounterpartManager>(named("ideaToolManager")), get())
  } bind ProtocolHandler::class
}
