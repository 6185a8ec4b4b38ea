/*
 * Models dialogs as data objects published through a state flow, so a UI can observe and render
 * whichever one is current. Each model carries a future that the UI completes with the user's
 * answer, handing the result back to the code that created the dialog.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.components.TextType
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.StateFlow

interface GatewayUiDialogsHandler {

  /**
   * A null value means no dialog model is current.
   */
  val currentDialog: StateFlow<DialogModel?>

  sealed interface DialogModel {

    // Its result type depends on the variant, so callers must match on the subtype to know what it
    // completes with.
    val future: CompletableFuture<*>

    data class Message(
      val title: String,
      val body: String,
      val buttons: List<String>,

      override val future: CompletableFuture<Int>
    ) : DialogModel

    data class Description(
      val title: String,
      val body: List<DescriptionTree>,
      val buttons: List<String>,

      override val future: CompletableFuture<Int>
    ) : DialogModel

    data class TextInput(
      val title: String,
      val body: String,
      val textType: TextType,
      val initialValue: String?,
      val acceptButtonText: String,
      val cancelButtonText: String,

      override val future: CompletableFuture<String?>
    ) : DialogModel

    data class ErrorDescription(
      val error: Throwable,

      override val future: CompletableFuture<Unit>
    ) : DialogModel
  }
}
