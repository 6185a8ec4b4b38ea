/*
 * Connects the plugin-facing ToolboxUi calls to the host's window manager, global UI state, dialog
 * handler and snackbar manager. Window and page calls block the calling thread on suspend APIs.
 * Each popup method builds a dialog model around a new CompletableFuture, which the dialog
 * completes, and then suspends on that future until the UI closes. If the handler refuses the
 * dialog, the caller gets a CancellationException instead of waiting. Popup answers are button
 * indexes, and index 0 counts as the affirmative choice.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.GatewayDialogHandlerImpl
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler.DialogModel
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SnackbarManager
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking

internal class ToolboxUiImpl(
  private val pluginId: PluginId,
  private val uiGlobalState: UIGlobalState,
  private val windowManager: WindowManager,
  private val dialogsHandler: GatewayDialogHandlerImpl,
  private val snackbarManager: SnackbarManager,
  private val scope: CoroutineScope,
  private val i18n: I18n,
) : ToolboxUi {
  override fun showWindow() {
    // runBlocking holds the caller's thread until the suspend call returns, so this non-suspend
    // method returns only after the window request has been processed.
    runBlocking {
      windowManager.showWindow()
    }
  }

  override fun showUiPage(page: UiPage) {
    runBlocking {
      // The page event carries pluginId.id, so the global state receives the page together with
      // the id of the plugin that owns it.
      uiGlobalState.processEvent(UIEvent.GatewayShowPage(pluginId.id, page))
    }
  }

  override fun hideUiPage(page: UiPage) {
    runBlocking {
      uiGlobalState.processEvent(UIEvent.GatewayHidePage(pluginId.id, page))
    }
  }

  /**
   * The dialog gets a single button, with "OK" used when okText is null; the future receives the
   * clicked index, which this method ignores.
   */
  override suspend fun showInfoPopup(header: LocalizableString, text: LocalizableString, okText: LocalizableString?) {
    val future = CompletableFuture<Int>()
    val dialogShown: Boolean = dialogsHandler.showDialog(
      DialogModel.Message(
        header.localize(i18n),
        text.localize(i18n),
        listOf(okText?.localize(i18n) ?: "OK"),
        future
      )
    )
    // A false result means the handler did not take the dialog, so the method throws before
    // waiting on a future that nothing would complete.
    if (!dialogShown) {
      throw CancellationException("Another dialog is already being shown")
    }
    //suspend until the UI has closed
    future.await()
  }

  override suspend fun showInfoPopup(
    header: LocalizableString,
    body: List<DescriptionTree>,
    okText: LocalizableString?,
  ) {
    val future = CompletableFuture<Int>()
    val dialogShown: Boolean = dialogsHandler.showDialog(
      DialogModel.Description(
        header.localize(i18n),
        body,
        listOf(okText?.localize(i18n) ?: "OK"),
        future
      )
    )
    if (!dialogShown) {
      // Failing the future, rather than returning, makes the await below rethrow the
      // CancellationException, so the caller never waits on a dialog that was not shown.
      future.completeExceptionally(CancellationException("Another dialog is already being shown"))
    }
    //suspend until the UI has closed
    future.await()
  }

  override suspend fun showErrorInfoPopup(error: Throwable) {
    val future = CompletableFuture<Unit>()
    // The error dialog receives the Throwable itself, and nothing is localized here; its future
    // carries Unit.
    val dialogShown: Boolean = dialogsHandler.showDialog(
      DialogModel.ErrorDescription(error, future)
    )
    if (!dialogShown) {
      future.completeExceptionally(CancellationException("Another dialog is already being shown"))
    }
    //suspend until the UI has closed
    return future.await()
  }

  override suspend fun showYesNoPopup(
    header: LocalizableString,
    text: LocalizableString,
    yesText: LocalizableString?,
    noText: LocalizableString?,
  ): Boolean {
    val future = CompletableFuture<Int>()
    // Buttons are listed yes first, then no, so a clicked index of 0 gives true and 1 gives false.
    val dialogShown: Boolean = dialogsHandler.showDialog(
      DialogModel.Message(
        header.localize(i18n),
        text.localize(i18n),
        listOf(yesText?.localize(i18n) ?: "Yes", noText?.localize(i18n) ?: "No"),
        future
      )
    )
    if (!dialogShown) {
      future.completeExceptionally(CancellationException("Another dialog is already being shown"))
    }
    // the first button (index 0) means "yes"
    return future.thenApply { it == 0 }.await()
  }

  override suspend fun showOkCancelPopup(
    header: LocalizableString,
    text: LocalizableString,
    okText: LocalizableString?,
    cancelText: LocalizableString?,
  ): Boolean {
    val future = CompletableFuture<Int>()
    val dialogShown: Boolean = dialogsHandler.showDialog(
      DialogModel.Message(
        header.localize(i18n),
        text.localize(i18n),
        listOf(okText?.localize(i18n) ?: "Ok", cancelText?.localize(i18n) ?: "Cancel"),
        future
      )
    )
    if (!dialogShown) {
      future.completeExceptionally(CancellationException("Another dialog is already being shown"))
    }
    // thenApply turns the index into a Boolean: Ok at 0 gives true, Cancel at 1 gives false. An
    // exceptional completion passes through thenApply, so await rethrows it.
    return future.thenApply { it == 0 }.await()
  }

  override suspend fun showTextInputPopup(
    header: LocalizableString,
    text: LocalizableString,
    initialText: LocalizableString?,
    textType: TextType,
    okText: LocalizableString?,
    cancelText: LocalizableString?,
  ): String? {
    val future = CompletableFuture<String?>()
    // initialText stays null when absent, while the button labels fall back to "Ok" and "Cancel";
    // the String? that completes the future is returned unchanged.
    val dialogShown: Boolean = dialogsHandler.showDialog(
      DialogModel.TextInput(
        header.localize(i18n),
        text.localize(i18n),
        textType,
        initialText?.localize(i18n),
        okText?.localize(i18n) ?: "Ok",
        cancelText?.localize(i18n) ?: "Cancel",
        future
      )
    )
    if (!dialogShown) {
      future.completeExceptionally(CancellationException("Another dialog is already being shown"))
    }
    return future.await()
  }

  override suspend fun showSnackbar(
    id: String,
    header: LocalizableString,
    text: LocalizableString,
    actionLabel: LocalizableString?,
  ): Boolean {
    // The snackbar id is the string form of pluginId joined to the caller's id with "-", which
    // keeps equal ids from different plugins apart.
    val result = snackbarManager.showSnackbar(
      info = SnackbarInfo(
        header = header.localize(i18n),
        body = text.localize(i18n),
        actionLabel = actionLabel?.localize(i18n) ?: "Close",
        id = "$pluginId-$id",
      )
    )
    // Either the primary or the secondary action counts as acted on; any other result gives false.
    return result == SnackbarResult.PrimaryAction || result == SnackbarResult.SecondaryAction
  }
}
