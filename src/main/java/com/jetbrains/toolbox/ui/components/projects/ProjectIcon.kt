/*
 * Renders a project's icon either as a generated avatar or as a theme-dependent image, choosing by
 * the runtime type of the icon data. Avatar data is handed to Avatar together with the name, seed,
 * font, text color, size, shape and deleted flag. Image data picks a variant from the icon set
 * using the current MaterialTheme brightness. That image is drawn at the requested size.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectImageIconData
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Image as CrystalImage
import com.jetbrains.toolbox.platform.ui.images.image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.monospaceFontFamily

private val DefaultProjectIconSize = 3.5.unit

/**
 * The default avatarShape is derived from size, so a 28dp icon gets 4dp corners and a resized icon
 * keeps the same proportions.
 */
@Composable
fun ProjectIcon(
    iconData: ProjectIconData,
    modifier: Modifier = Modifier,
    size: Dp = DefaultProjectIconSize,
    avatarFontFamily: FontFamily? = monospaceFontFamily,
    customAvatarTextColor: Color? = null,
    avatarShape: Shape = RoundedCornerShape(size / 7),
    deleted: Boolean = false
) {
    when (iconData) {
        is ProjectAvatarIconData -> Avatar(
            iconData.name,
            modifier,
            iconData.avatarSeed,
            avatarFontFamily,
            customAvatarTextColor,
            size,
            avatarShape,
            deleted
        )
        is ProjectImageIconData -> {
            // getDefault receives true when the theme is dark. If no variant or image is found,
            // the early return leaves the composable empty. A deleted project's image is dimmed to
            // 0.3 alpha.
            CrystalImage(
                iconData.iconSet
                    .getDefault(!MaterialTheme.colors.isLight)
                    ?.image
                    ?: return,
                null,
                modifier = modifier.size(size).let { if (deleted) it.alpha(0.3f) else it },
            )
        }
    }
}
