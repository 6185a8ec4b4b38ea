package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

val DefaultBadgeSize = 0.75.unit
private val ProgressBadgeSize = 1.unit

private val wellKnownProviderOrder = listOf("local", "ssh", "spaceport", "dummy")

@Composable
private fun AppLogoImage() {
    HorizontalZebra(1.5.unit, Modifier.padding(1.unit), Alignment.CenterVertically) {
        Image(AppImageKeys.appLogoSmall,
            imageScale = 0f,
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current))
        Text(locals.managedApplication.name)
    }
}

@Composable
private fun ProvidersMenuItem(text: String, icon: ImageKey, modifier: Modifier = Modifier) {
    HorizontalZebra(1.unit, modifier) {
        alignedByBaseline {
            IconBase(icon)
        }
        Text(text, Modifier.alignByBaseline())
    }
}

@Composable
fun RecentsMenuItem() {
    ProvidersMenuItem(LocalI18n.current.tr("Recents"), GenericImageKeys.running)
}

@Composable
private fun ProvidersListItemIcon(provider: ProviderSelectorViewState, imageSize: Dp = 2.unit) {
    // The tint applies only to the provider's own icon; when icon is null, an Avatar given the
    // provider's name and id takes its place at the same size.
    provider.icon?.let { icon ->
        Image(icon, null, Modifier.size(imageSize),
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current))
    } ?: Avatar(provider.name, userId = provider.id, size = imageSize, shape = MaterialTheme.shapes.small)
}

/**
 * Renders the update icon tinted with the primary accent color.
 *
 * @param modifier the modifier
 */
@Composable
fun ProviderListItemUpdateIcon(
    modifier: Modifier = Modifier
) {
    Icon(
        GenericImageKeys.update,
        null,
        modifier = modifier,
        tint = CrystalPalette.Blues.primaryAccent.current,
    )
}

/**
 * Renders list item with icon and text, plus an inline update icon when Provider has updates.
 *
 * @param provider the list provider state
 * @param updateNotificationType the style of update notification (inline icon, etc.)
 * @param modifier the modifier
 */
@Composable
fun ProvidersListItem(
    provider: ProviderSelectorViewState,
    updateNotificationType: ProviderUpdateNotification,
    modifier: Modifier = Modifier,
    forceUpdateNotification: Boolean = false
) {
    // The forced flag only shows the inline icon when updateNotificationType is InlineIcon; it has
    // no effect for other notification types.
    val hasUpdate = provider.updateAvailable || forceUpdateNotification
    HorizontalZebra(1.unit, modifier) {
        // The icon sits in an alignedByBaseline block and the text uses alignByBaseline, so both
        // share one baseline instead of being centred.
        alignedByBaseline {
            ProvidersListItemIcon(provider)
        }
        // Any other notification type, or no update, renders the bare name, so those styles must
        // show the update somewhere else.
        if (hasUpdate && updateNotificationType == ProviderUpdateNotification.InlineIcon) {
            MenuItemTextWithIcon(provider.name, Modifier.alignByBaseline()) {
                ProviderListItemUpdateIcon(it)
            }
        } else {
            Text(provider.name, Modifier.alignByBaseline())
        }
    }
}
