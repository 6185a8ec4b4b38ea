package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

/**
 * A context content item of a recent project.
 *
 * @param icon content item icon
 * @param name content item name
 * @param path content item path
 */
data class RecentsContextContent(
    val icon: @Composable () -> Unit,
    val name: String?,
    val path: String?,
)
{
  @Composable
  fun Content() {
    icon()

    // A null name or path emits neither its text nor the spacer before it, so missing parts leave
    // no gap.
    name?.let {
      Spacer(Modifier.size(1.unit))
      Text(it)
    }

    path?.let {
      Spacer(Modifier.size(1.unit))
      Text(it)
    }
  }
}
