/*
 * Registers the browser-facing web server as an eagerly created Koin singleton, so it starts
 * listening when the container starts. It uses the port from embeddedServerPort and every
 * registered WebserverExtension, and the server is stopped when the container closes.
 */
package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tbe.test.access.api.embeddedServerPort
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.dsl.onClose
import org.tinylog.kotlin.Logger

fun getWebserverModule(): Module {
  return module {
    single<Webserver>(createdAtStart = true) {
      // When isTbeTestAccessEnabled is true, the limiter gets a 5-second grace period and a
      // 1000-request limit; otherwise the limiter's own defaults apply.
      WebserverImpl(get<ToolManager>(), get<AvailableToolProvider>().state, get<UIGlobalState>(), rateLimiter = if (isTbeTestAccessEnabled()) {
        SimpleRateLimiter(gracePeriod = 5.toDuration(DurationUnit.SECONDS), requestsLimit = 1000)
      }
      else {
        SimpleRateLimiter()
      },
        embeddedServerPort,
        getAll<WebserverExtension>())
    }.onClose {
      // The cast assumes the singleton built above, which is always a WebserverImpl.
      Logger.debug("Stopping Webserver ...")
      (it as WebserverImpl).close()
    }
  }
}
