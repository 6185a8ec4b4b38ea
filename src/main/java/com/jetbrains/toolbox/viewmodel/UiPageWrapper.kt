/*
 * Bundles a UiPage with state flows for its title, fields, actions and nullable default action, so
 * observers can follow each part as it changes.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import kotlinx.coroutines.flow.StateFlow

data class UiPageWrapper(val title : StateFlow<LocalizableString>,
                         val fields : StateFlow<List<UiField>>,
                         val actions : StateFlow<List<ActionModel>>,
                         val defaultAction : StateFlow<ActionModel?>,
                         val form: UiPage) { }
