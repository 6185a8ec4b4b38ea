package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView

/** Waits for the environment's contents view and handles it if it is a manual one. */
context(JavaPluginApiEnvironmentWrapper)
internal suspend fun handleContentsView() {
  // Suspends until the cached view is ready; views other than manual ones are ignored.
  val contentsView = contentsViewCache.await()
  when (contentsView) {
    is ManualEnvironmentContentsView -> handleManualContentView(contentsView)
  }
}
