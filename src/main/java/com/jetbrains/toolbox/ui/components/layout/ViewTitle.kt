package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.viewmodel.ActionModel

/**
 * The title of a view.
 * @param title the title of the view
 * @param breakable whether the title can be broken into multiple lines
 * @param navigationTitle the title of the view used for navigation. If not set, [title] will be used.
 * @param onTitleChange an optional callback that is invoked to update the title of the view.
 * @param icon an optional composable icon for the title
 * @param additionalActions additional view-specific actions
 */
data class ViewTitle(
    val title: LocalizableString,
    val breakable: Boolean = false,
    val navigationTitle: LocalizableString = title,
    val onTitleChange: ((String) -> Unit)? = null,
    val icon: @Composable ((Modifier) -> Unit)? = null,
    val additionalActions: List<ActionModel> = emptyList(),
)
