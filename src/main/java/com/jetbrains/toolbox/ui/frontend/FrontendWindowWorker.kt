/*
 * Shows one Compose dialog window per dialog entity and keeps each window tied to its entity.
 * workerLoop runs createWindow for each matched entity, which records the window's descriptor on
 * first composition and then suspends until cancelled. Cancellation closes the window but keeps
 * the entity, while any other disposal deletes the entity in a transaction.
 */
package com.jetbrains.toolbox.ui.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.ui.LocalEntityRendererHelper
import com.jetbrains.toolbox.ui.window.ComposeWindowManager

import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.transactor

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

class FrontendWindowWorker(private val composeWindowManager: ComposeWindowManager) {

  /**
   * Called on each window's first composition, after its descriptor is recorded; null means
   * nothing runs.
   */
  var firstWindowComposedCallback: (() -> Unit)? = null

  suspend fun workerLoop() {
    launchOnEach(each(FrontendDialogEntity)) {
      val dialogConfig = it.content

      Logger.info("Showing window for dialog ${dialogConfig::class.simpleName}/${it.eid}")
      try {
        createWindow(it)
      } finally {
        Logger.info("Closing window for dialog ${dialogConfig::class.simpleName}/${it.eid}")
      }
    }
  }

  /**
   * Never returns normally: it suspends until cancelled, and only then closes the window.
   */
  internal suspend fun createWindow(dialog: FrontendDialogEntity): Nothing {
    val transactor = transactor()
    
    val descriptor = CompletableDeferred<WindowDescriptor>()
    // Cleared when the worker closes the window itself, so the entity is not deleted on dispose
    var shouldDelete = true

    composeWindowManager.showDialog(DpSize(300.dp, 600.dp)) { windowDescriptor ->
      DisposableEffect(Unit) {
        // The finally block below awaits this, so the window can be closed even if cancellation
        // arrives before it composes.
        descriptor.complete(windowDescriptor)

        firstWindowComposedCallback?.invoke()
        
        onDispose {
          if (shouldDelete) {
            // changeAsync is used because onDispose cannot suspend; the exists check skips
            // entities already deleted elsewhere.
            transactor.changeAsync {
              if (dialog.exists()) {
                dialog.delete()
              }
            }
          }
        }
      }

      DoDialog(windowDescriptor, dialog)
    }

    try {
      awaitCancellation()
    }
    finally {
      // NonCancellable lets await and close run in an already cancelled coroutine; clearing
      // shouldDelete first keeps that dispose from deleting the entity.
      withContext(NonCancellable) {
        shouldDelete = false
        descriptor.await().close()
      }
    }
  }

  @Composable
  internal fun DoDialog(windowDescriptor: WindowDescriptor, dialog: FrontendDialogEntity) {
    // If the entity is deleted while its window is open, the window closes instead of rendering
    // content.
    if (!dialog.exists()) {
      LaunchedEffect(Unit) {
        windowDescriptor.close()
      }

      return
    }

    val rendererHelper = LocalEntityRendererHelper.current
    rendererHelper.renderDynamic(dialog.content)
  }
}
