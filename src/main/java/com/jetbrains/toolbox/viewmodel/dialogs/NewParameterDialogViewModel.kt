/*
 * Holds a dialog title and a callback that receives an optional pair of strings.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class NewParameterDialogViewModel(val title: String,
                                       val answer: (Pair<String, String>?) -> Unit) : DialogViewModel
