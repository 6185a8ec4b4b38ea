/*
 * A path text field that keeps unapplied edits in local state, sanitizes and validates them, and
 * hands them to the caller only through Apply or the Enter key. The local state is keyed on the
 * caller's path, so a new path from the caller resets the edit. While the sanitized edit matches
 * the sanitized caller path, an optional folder-picker link is shown. Once they differ, Apply and
 * Cancel buttons fade in instead. Cancel or Escape restores the caller's path, and whatever
 * onValueChange returns becomes the new text.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.desktop.NativeFolderSelector
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun PathInput(
    path: String,
    onValueChange: (String) -> String,
    filePickerLabel: String?,
    inputModifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    applyText: String = LocalI18n.current.tr("Apply"),
    cancelText: String = LocalI18n.current.tr("Cancel"),
    placeholder: String? = null,
    description: String? = null,
    validate: ((path: String) -> String?)? = null
) {
    // remember(path) rebuilds this state whenever the caller passes a different path, discarding
    // unapplied edits; the selection starts collapsed at the end so the caret follows the last
    // character.
    var pathValue by remember(path) { mutableStateOf(TextFieldValue(path, TextRange(path.length))) }
    // Keeps the last error text so it stays visible while the message fades out
    val previouslyExistingError = remember { mutableStateOf<String?>(null) }

    // Every programmatic text change goes through here so the caret moves to the end of the new
    // text after apply, cancel or picking a folder.
    fun setNewPath(newPath: String) {
        pathValue = pathValue.copy(newPath, selection = TextRange(newPath.length))
    }

    val trimmed = sanitizePath(pathValue.text)
    // Compares against the sanitized caller path, so trailing separators alone do not count as a change.
    val pathChanged = sanitizePath(path) != trimmed
    // Validation reruns on each recomposition against the sanitized text, not the raw input; a
    // null result means the path is accepted.
    val error = validate?.invoke(trimmed)
    if (error != null) {
        // The stored message is never reset to null, so the fade-out still has text to render
        // after the error clears.
        previouslyExistingError.value = error
    }

    Field(
        description = {
            FastFadeInOut(
                error != null,
                enter = fastVerticalExpandTransition,
                exit = fastVerticalShrinkTransition
            ) {
                previouslyExistingError.value?.let {
                    Text(
                        text = it,
                        color = CrystalPalette.Statuses.red.current
                    )
                }
            }
            if (description != null) {
                Text(description)
            }

            if (enabled) {
                Box(
                    modifier = Modifier.fillMaxWidth().animateContentSize(fastTween())
                ) {

                    if (filePickerLabel != null) {
                        // The picker is hidden while an edit is pending, so it cannot overwrite
                        // unapplied text.
                        FastFadeInOut(!pathChanged) {
                            val windowDescriptor = LocalWindowDescriptor.current

                            val window = windowDescriptor.window
                            // Window types other than ComposeWindow and ComposeDialog pass a
                            // handle of 0L to the selector.
                            val handle = when (window) {
                                is ComposeWindow -> window.windowHandle
                                is ComposeDialog -> window.windowHandle
                                else -> 0L
                            }

                            Link(filePickerLabel) {
                                // The dialog starts from the caller's path, not the edited text; a
                                // different result only updates the local edit, which then shows
                                // Apply and Cancel.
                                val newPath = NativeFolderSelector(windowDescriptor.window, handle).chooseDirectory(path)
                                if (newPath != path) {
                                    setNewPath(newPath)
                                }
                            }
                        }
                    }

                    FastFadeInOut(pathChanged) {
                        Row(Modifier) {
                            Button(text = applyText, primary = true) {
                                // The caller's return value replaces the field text, so the caller
                                // can normalize or reject the applied path.
                                setNewPath(onValueChange(trimmed))
                            }

                            Spacer(Modifier.width(1.unit))

                            Button(text = cancelText) {
                                setNewPath(path)
                            }
                        }
                    }
                }
            }
        },
    ) {
        // The final argument puts the field into its error state whenever validation currently
        // returns a message.
        Input(
            pathValue,
            inputModifier.fillMaxWidth().onPreviewKeyEvent { keyEvent ->
                if (pathChanged && keyEvent.type == KeyEventType.KeyDown) {
                    when (keyEvent.key) {
                        Key.Enter -> {
                            setNewPath(onValueChange(trimmed))
                            true
                        }
                        Key.Escape -> {
                            // Restoring the caller's path makes pathChanged false again.
                            setNewPath(path)
                            true
                        }
                        else -> false
                    }
                } else false
            },
            { pathValue = it },
            enabled,
            readOnly,
            label,
            placeholder,
            error != null
        )
    }
}

/**
 * Only whitespace is trimmed at the start, while trailing separators, spaces and newlines are
 * stripped, e.g. "  C:\dir\ \n" becomes "C:\dir" and "/home/" becomes "/home".
 */
private fun sanitizePath(path: String) = path.trimStart().trimEnd('/', '\\', '\n', ' ')
