/*
 * Registers tool-related singletons with Koin dependency injection. The auto-update and dialog
 * classes are built lazily, on first request, with constructor arguments resolved from the
 * container. The two notifiers are instead instantiated when Koin starts, so they observe
 * tool-manager transitions from the outset. Only the combined toolsModule is public, so loading it
 * brings in both groups.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.notifications.ChannelStateChangedNotifier
import com.jetbrains.toolbox.tools.notifications.UninstallFeedbackNotifier
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/**
 * The 'lazy' tools module.
 */
private val lazyToolsModule: Module = module(createdAtStart = false) {
  singleOf(::AutoUpdateUninstallHandler)
  singleOf(::AutoUpdate)
  singleOf(::AutoUpdateDialogHelper)
  singleOf(::AutoUpdateDialog)
  singleOf(::UninstallDialog)
  singleOf(::UninstallDialogHelper)
  singleOf(::VersionUpdateDialog)
}

/**
 * The 'eager' tools module.
 *
 * Its definitions are created at start.
 */
private val eagerToolsModule: Module = module(createdAtStart = false) {
  // The createdAtStart flag on this definition overrides the module's false flag, so the notifier
  // is built at startup even though nothing requests it.
  single(createdAtStart = true) {
    ChannelStateChangedNotifier(
      get<ToolManager>().transitions,
      get<Notifications>(),
      get<I18n>(),
      get<AppRestartInhibitor>(),
      get<CoroutineScope>()
    )
  }
  single(createdAtStart = true) {
    UninstallFeedbackNotifier(
      get<ToolManager>().transitions,
      get<ToolManager>().model,
      get<AvailableToolProvider>().state,
      get<UrlHandler>(),
      get<SnackbarManager>(),
      get<CoroutineScope>()
    )
  }
}

/**
 * The 'tools' module.
 *
 * Includes both the lazy and the eager tools modules.
 */
val toolsModule: Module = module(createdAtStart = false) {
  // Included definitions keep their own createdAtStart settings.
  includes(lazyToolsModule)
  includes(eagerToolsModule)
}
