package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.ExternalLinkIcon

val externalLinkIcon: (@Composable () -> Unit) = {
    ExternalLinkIcon()
}
