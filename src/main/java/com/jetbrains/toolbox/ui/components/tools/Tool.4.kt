package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.HoverableIcon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TooltipArea

/**
 * Shared by the outer box and the icon box, so the icon fills the reserved square exactly.
 */
private val AvailableToolActionSize = 20f

@Composable
fun ToolAction(
    isHovered: Boolean,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    imageKey: ImageKey = GenericImageKeys.ArrowRight,
) {
    val i18n = LocalI18n.current

    // The box keeps its 20dp size even when not hovered, so the row layout does not shift when the
    // icon appears.
    Box(
        modifier = modifier.size(AvailableToolActionSize.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The action icon is only shown while the tool row is hovered.
        if (isHovered) {
            TooltipArea(i18n.tr("Show details")) {
                HoverableIcon(
                    icon = imageKey,
                    modifier = iconModifier,
                    iconBoxSizeWidth = AvailableToolActionSize.dp,
                    iconBoxSizeHeight = AvailableToolActionSize.dp,
                )
            }
        }
    }
}

/**
 * The caller owns the expansion state, and the menu reads and writes it through
 * contextExpandedState. The menu always holds exactly one entry, which installs an unmanaged
 * instance.
 */
@Composable
internal fun InstallUnmanagedToolMenu(
    availableTool: AvailableToolViewState,
    contextExpandedState: MutableState<Boolean>,
    onClickInstallUnmanaged: () -> Unit,
) {
    val i18n = LocalI18n.current

    ItemMenu(
        ariaLabel = i18n.tr("Tool actions"),
        items = listOf(
            MenuItem(
                title = i18n.tr("Install an unmanaged instance"),
                item = onClickInstallUnmanaged,
            ),
        ),
        modifier = Modifier.testTag("availableToolMenu"),
        isExpanded = contextExpandedState,
        menuButton = {
            MoreIcon(it, i18n.tr("{{toolName}} menu", "toolName" to availableTool.name))
        },
    )
}
