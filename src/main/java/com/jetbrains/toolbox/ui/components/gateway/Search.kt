package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit

/**
 * The filter field at the top of a searchable dropdown: a search icon and an input. It takes the
 * focus when it is first shown, so the user can type at once after opening the dropdown.
 */
@Composable
internal fun Search(
    label: String?,
    placeholder: String,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    focusRequester: FocusRequester,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(1.5.unit, 1.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(GenericImageKeys.search)
        Spacer(Modifier.width(1.unit))
        Input(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            label = label,
            placeholder = placeholder
        )
    }
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
}
