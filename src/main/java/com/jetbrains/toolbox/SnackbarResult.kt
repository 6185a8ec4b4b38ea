/*
 * Possible outcomes of a snackbar: primary action, secondary action, or none.
 */
package com.jetbrains.toolbox

enum class SnackbarResult {
  PrimaryAction, SecondaryAction, NoAction
}
