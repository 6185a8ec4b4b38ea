/*
 * Shows a gateway dialog model as a Compose dialog and completes the model's future with the
 * user's answer. GatewayDialog picks a composable by the model's subtype, and each of those
 * completes dialog.future from its primary or dismiss action: with the entered text or null, with
 * button index 0 or 1, or with Unit. Error dialogs walk the throwable: composite connection errors
 * recurse into their children, other environment errors show a localized title and a description
 * list, and any other throwable shows its message. Description trees become text, code, bullet
 * lists or action links, and each link runs a suspend action on Dispatchers.IO, then shows a
 * checkmark or a warning for its Boolean result.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler.DialogModel
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.gateway.Bulletpoints
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
internal fun GatewayDialog(dialog: GatewayUiDialogsHandler.DialogModel) {
    when (dialog) {
        is DialogModel.Message -> MessageDialog(dialog)
        is DialogModel.TextInput -> TextInputDialog(dialog)
        is DialogModel.ErrorDescription -> ErrorDescriptionDialog(dialog)
        is DialogModel.Description -> DescriptionDialog(dialog)
    }
}

@Composable
private fun TextInputDialog(dialog: DialogModel.TextInput) {
    // Holds the edited text across recompositions; a null initialValue starts the field empty.
    val textState = remember { mutableStateOf(TextFieldValue(dialog.initialValue ?: "")) }
    Dialog(
        primaryButton = dialog.acceptButtonText,
        onPrimaryAction = remember(dialog) {
            {
                dialog.future.complete(textState.value.text)
            }
        },
        dismissButton = dialog.cancelButtonText,
        onDismissAction = remember(dialog) {
            {
                // A null answer is how a cancel is told apart from an empty but accepted text.
                dialog.future.complete(null)
            }
        }
    ) {
        TextField(
            value = textState.value,
            onValueChange = { textState.value = it }
        )
    }
}

@Composable
private fun MessageDialog(dialog: DialogModel.Message) {
    Dialog(
        primaryButton = dialog.buttons[0],
        onPrimaryAction = remember(dialog) {
            {
                dialog.future.complete(0)
            }
        },
        dismissButton = dialog.buttons.getOrNull(1),
        onDismissAction = remember(dialog) {
            {
                dialog.future.complete(1)
            }
        }
    ) {
        VerticalZebra(spacing = 2.unit) {
            Text(dialog.title, fontWeight = FontWeight.Bold)
            Text(dialog.body)
        }
    }
}

@Composable
private fun ErrorDescriptionDialog(dialog: DialogModel.ErrorDescription) {
    val i18n = LocalI18n.current
    Dialog(
        primaryButton = i18n.tr("OK"),
        onPrimaryAction = remember(dialog) { { dialog.future.complete(Unit) } },
    ) {
        // The restart callback is a no-op, so action links in this dialog only run their own
        // action.
        ThrowableInfo(dialog.error, remember { {} })
    }
}

@Composable
private fun DescriptionDialog(dialog: DialogModel.Description) {
    // Same button rule as MessageDialog: index 0 is required, and index 1 is optional and answers
    // 1.
    Dialog(
        primaryButton = dialog.buttons[0],
        onPrimaryAction = remember(dialog) { { dialog.future.complete(0) } },
        dismissButton = dialog.buttons.getOrNull(1),
        onDismissAction =  remember(dialog) { { dialog.future.complete(1) } },
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(dialog.title, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(1.unit))
            // The no-op callback means description actions here trigger no restart.
            DescriptionList(dialog.body, remember { {} })
        }
    }
}

@Composable
private fun ThrowableInfo(t: Throwable, restartAction: () -> Unit) {
    if (t is EnvironmentError) {
        EnvironmentError(t, restartAction)
    } else {
        DefaultThrowableComponent(t)
    }
}

@Composable
private fun EnvironmentError(
    environmentError: EnvironmentError,
    restartAction: () -> Unit
) {
    if (environmentError is ConnectionError) {
        ConnectionErrorItem(environmentError, restartAction)
    } else {
        EnvironmentErrorComponent(environmentError, restartAction)
    }
}

@Composable
private fun ConnectionErrorItem(
    error: ConnectionError,
    restartAction: () -> Unit
) {
    // A composite draws each child in its own ErrorMessage box and recurses, so nested composites
    // produce nested boxes.
    if (error is ConnectionError.CompositeError) {
        VerticalZebra(spacing = 1.unit) {
            error.errors.forEach { childError ->
                ErrorMessage {
                    ConnectionErrorItem(childError, restartAction)
                }
            }
        }
    } else {
        // Non-composite leaves are cast, which throws at runtime if the leaf is not an
        // EnvironmentError.
        EnvironmentErrorComponent(error as EnvironmentError, restartAction)
    }
}

@Composable
private fun DefaultThrowableComponent(t: Throwable) {
    // Falls back to the class's simple name when the throwable has no message.
    Text(t.message ?: t::class.java.simpleName)
}

@Composable
private fun EnvironmentErrorComponent(
    error: EnvironmentError,
    restartAction: () -> Unit
) {
    val i18n = LocalI18n.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = error.localized.localize(i18n), fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(1.unit))
        // With no description, only the bold title and the spacer are shown.
        error.description?.let { description ->
            DescriptionList(description, restartAction)
        }
    }
}

@Composable
private fun DescriptionList(
    description: List<DescriptionTree>,
    action: () -> Unit
) {
    description.forEach { descriptionLeaf ->
        Spacer(Modifier.height(0.75.unit))
        RenderDescriptionTree(descriptionLeaf, action)
    }
}

@Composable
private fun RenderDescriptionTree(
    tree: DescriptionTree,
    restartAction: () -> Unit
) {
    val i18n = LocalI18n.current
    when (tree) {
        is DescriptionTree.Text -> {
            Text(tree.text.localize(i18n))
        }

        is DescriptionTree.Code -> {
            CodeBlock(tree.text)
        }

        is DescriptionTree.Bulletpoints -> {
            // Each bullet is localized on its own before being passed on as plain strings.
            Bulletpoints(tree.bulletpoints.map { it.localize(i18n) })
        }

        is DescriptionTree.Action -> {
            FixAction(
                text = tree.text.localize(i18n),
                action = remember(tree) { { tree.action.execute() } },
                restartAction = restartAction
            )
        }
    }

}

@Composable
private fun FixAction(
    text: String,
    action: suspend () -> Boolean,
    restartAction: () -> Unit
) {
    // True while the action runs; it disables the link.
    val started = remember { mutableStateOf(false) }
    // Null until the action first finishes, so no icon is shown before the first run.
    val result: MutableState<Boolean?> = remember { mutableStateOf(null) }
    // Get a scope from the current composition for calling suspend functions
    val scope: CoroutineScope = rememberCoroutineScope()

    result.value.let { resultValue ->
        val icon = when (resultValue) {
            true -> GenericImageKeys.checkmark
            false -> GenericImageKeys.warning
            else -> null
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            if (icon != null) {
                Icon(icon)
            }
            Link(
                text = text,
                enabled = !started.value,
                onClick = remember(scope, action, text) {
                    {
                        // The action runs off the main thread in the composition's scope, which is
                        // cancelled when FixAction leaves the composition.
                        scope.launch(Dispatchers.IO) {
                            started.value = true
                            try {
                                // If action throws, result keeps its previous value, and the
                                // finally block still re-enables the link.
                                result.value = action()
                            } finally {
                                started.value = false
                            }
                        }
                    }
                }
            )
        }
    }
}
