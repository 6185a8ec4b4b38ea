/*
 * Wraps a platform image as an icon field that renders at 16 by 16 dp, tinted with the theme's
 * secondary text color.
 */
package com.jetbrains.toolbox.ui.components.gateway.model

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.ui.components.IconComponent
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.theme.CrystalPalette

internal class ComposableIconComponent(
    private val image: com.jetbrains.toolbox.platform.ui.images.Image,
) : BaseComposableUiComponent(), IconComponent {
    @Composable
    override fun render(modifier: Modifier) {
        // The 16 dp size comes before the caller's modifier in the chain, so it takes precedence
        // over any size set in that modifier.
        Image(
            image = image,
            modifier = Modifier.size(16.dp, 16.dp).then(modifier),
            colorFilter = ColorFilter.tint(CrystalPalette.General.secondaryText.current),
        )

    }
}
