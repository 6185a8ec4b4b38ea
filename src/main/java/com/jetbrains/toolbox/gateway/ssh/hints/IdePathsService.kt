/*
 * Registers IDE paths with ToolPathRegisterService in background coroutines and keeps each id in
 * IdePathsCache until that registration finishes. Entries still in the cache at construction are
 * registered again from init, and jobs are kept by id so unregistering can cancel pending work.
 */
package com.jetbrains.toolbox.gateway.ssh.hints

import com.jetbrains.toolbox.gateway.ToolPathRegisterService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.await

class IdePathsService(
  private val cache: IdePathsCache,
  private val toolPathRegisterService: ToolPathRegisterService,
  private val scope: CoroutineScope
) {
  private val jobs = mutableMapOf<String, Job>()

  init {
    cache.getIdePaths().forEach { (id, paths) ->
      registerIdePaths(id, paths)
    }
  }

  fun registerIdePaths(id: String, paths: List<String>) {
    jobs[id] = scope.launch {
      cache.registerIdePaths(id, paths)
      toolPathRegisterService.registerToolPaths(id, paths).await()
      // This runs only if await returns normally. If await throws, the cache entry stays and is
      // registered again on the next construction.
      cache.unregisterIdePaths(id)
      jobs.remove(id)
    }
  }

  fun unregisterIdePaths(id: String) {
    jobs.remove(id)?.cancel()
    cache.unregisterIdePaths(id)
  }
}
