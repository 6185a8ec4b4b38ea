/*
 * Koin wiring for the Patronus UI. One shared PatronusUiService backs both screen renderers, which
 * are registered as UiRenderModule under the names PatronusHome and patronus-build so callers can
 * pick one by qualifier.
 */
package com.jetbrains.toolbox.patronus.ui

import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.patronus.PatronusUpdater
import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

val patronusUiModule = module {
  single {
    val scope = get<CoroutineScope>()
    val serviceManager = get<ServiceManager>()
    val desktopManager = get<LocalDesktopManager>()
    val updater = get<PatronusUpdater>()
    PatronusUiService(scope, updater, serviceManager, desktopManager)
  }

  single<UiRenderModule>(named("PatronusHome")) {
    PatronusScreenRenderer(get<PatronusUiService>())
  }
  single<UiRenderModule>(named("patronus-build")) {
    PatronusBuildScreenRenderer(get<PatronusUiService>())
  }

  // With createdAtStart, Koin builds this initializer eagerly when it starts rather than on first
  // lookup.
  single<PatronusUiInitializer>(createdAtStart = true) {
    PatronusUiInitializer(
      uiScope = get(),
      accountManager = get()
    )
  }
}
