/*
 * Builds the API's UI fields, backing each one with a Compose implementation. Icons from image
 * keys and from image resources both resolve through getImage and produce the same icon component,
 * and combobox requests pass every argument on unchanged.
 */
package com.jetbrains.toolbox.ui.components.gateway.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.IconComponent
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.images.getImage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ComposableUiComponents : UiComponents {
    override fun icon(icon: ImageKey): IconComponent {
        return ComposableIconComponent(getImage(icon))
    }

    override fun icon(icon: ImageResource): IconComponent {
        return ComposableIconComponent(getImage(icon))
    }

    /**
     * The selected-value MutableStateFlow is handed on as given, so the combobox and the caller
     * share the same flow instance instead of a copy.
     */
    override fun <T> combobox(selectedItemIcon: IconComponent?, labelText: LocalizableString, values: StateFlow<List<ComboBoxField.LabelledValue<T>>>, selectedValue: MutableStateFlow<T>, filterOptions: ComboBoxField.FilterOptions?, fieldModifiers: List<FieldModifier>): UiField {
        return ComposableComboboxComponent(selectedItemIcon, labelText, values, selectedValue, filterOptions, fieldModifiers)
    }
}
