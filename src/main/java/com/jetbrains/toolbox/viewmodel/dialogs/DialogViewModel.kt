/*
 * Sealed marker for dialog models, so implementations stay within this module and package.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

sealed interface DialogViewModel
