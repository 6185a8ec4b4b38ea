package com.jetbrains.toolbox.api.ui

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiPage

/** The application's window, dialogs and snackbars, as a plugin uses them. */
interface ToolboxUi {
    fun showWindow()
    fun showUiPage(page: UiPage)
    fun hideUiPage(page: UiPage)
    suspend fun showInfoPopup(header: LocalizableString, text: LocalizableString, okText: LocalizableString? = null)
    suspend fun showInfoPopup(header: LocalizableString, body: List<DescriptionTree>, okText: LocalizableString? = null)
    suspend fun showErrorInfoPopup(error: Throwable)
    suspend fun showYesNoPopup(header: LocalizableString, text: LocalizableString, yesText: LocalizableString? = null, noText: LocalizableString? = null): Boolean
    suspend fun showOkCancelPopup(header: LocalizableString, text: LocalizableString, okText: LocalizableString? = null, cancelText: LocalizableString? = null): Boolean
    suspend fun showTextInputPopup(
        header: LocalizableString,
        text: LocalizableString,
        initialText: LocalizableString? = null,
        textType: TextType = TextType.General,
        okText: LocalizableString? = null,
        cancelText: LocalizableString? = null,
    ): String?

    /** Shows a snackbar; true when the user clicked its action. */
    suspend fun showSnackbar(id: String, header: LocalizableString, text: LocalizableString, actionLabel: LocalizableString? = null): Boolean
}

/** Rich text of a dialog: paragraphs, code, bullet points and fix actions. */
sealed interface DescriptionTree {
    data class Text(val text: LocalizableString) : DescriptionTree

    data class Code(val text: String) : DescriptionTree

    data class Bulletpoints(val bulletpoints: List<LocalizableString>) : DescriptionTree

    /** A button that runs [action]; the action returns whether it fixed the problem. */
    data class Action(val title: LocalizableString, val action: Executable) : DescriptionTree {
        val text: LocalizableString get() = title
    }

    fun interface Executable {
        fun execute(): Boolean
    }
}
