package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SimpleNotification
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette

/** A version as a screen reader should say it: its parts one by one ("2 dot 3"), not as a number. */
internal fun String.accessibleVersion(): String = split('.').joinToString(" dot ")

/** The update item's icon: a spinner while the update runs, otherwise the update mark. */
@Composable
internal fun updateMenuItemContent(state: SelfUpdateViewState) {
    if (state.updateRunning) Loader {} else Icon(GenericImageKeys.update, tint = CrystalPalette.Blues.primaryAccent.current)
}

@Composable
internal fun RowScope.overriddenAuthTokenMessage(i18n: I18n) {
    Icon(GenericImageKeys.warning, tint = CrystalPalette.Statuses.yellow.current)
    Text(i18n.tr("The authorization token provided by your company has expired. Please contact your administrator."))
}

/** The provider selector's closed state: the shown provider, or Recents when none is. */
@Composable
internal fun ProvidersSelectorAnchor(selectedProvider: ProviderSelectorViewState?, hasProvidersUpdates: Boolean) {
    if (selectedProvider == null) RecentsMenuItem()
    else ProvidersListItem(selectedProvider, ProviderUpdateNotification.InlineIcon, forceUpdateNotification = hasProvidersUpdates)
}

/** A self-update warning: its text, the page that explains it, and a way to dismiss it. */
@Composable
internal fun SelfUpdateWarningNotificationZebraContent(notification: SimpleNotification, i18n: I18n) {
    MessageTextAndActions(notification.text.localize(i18n)) {
        Link(i18n.tr("Learn more"), url = notification.link.toString())
        Link(i18n.tr("Dismiss"), onClick = notification::onDismiss)
    }
}
