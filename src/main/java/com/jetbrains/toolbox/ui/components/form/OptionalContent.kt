package com.jetbrains.toolbox.ui.components.form

import androidx.compose.runtime.Composable

/** Content drawn from [value], or no content at all when there is no value. */
fun <T : Any> optionalContent(value: T?, content: @Composable (T) -> Unit): (@Composable () -> Unit)? =
    value?.let { { content(it) } }
