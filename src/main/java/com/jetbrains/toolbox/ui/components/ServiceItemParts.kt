/*
 * These are the composable parts that a service item is assembled from: its icon, title, details
 * and action row. The title, details and action builders return slot lambdas for a row or a
 * column. serviceActions decides whether "Connect" asks for a sign-in first or connects at once.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText

/** A service's mark: its feed icon, or its name's avatar when the feed gives none. */
@Composable
internal fun ServiceInfoIcon(serviceInfo: Service, size: Dp) {
    // Copying the icon into a local val lets the null check smart-cast it.
    val icon = serviceInfo.icon
    // Without a feed icon, an Avatar is drawn from the service name, seeded by the service id, so
    // each service keeps the same avatar every time.
    if (icon != null) ImageFromDataUrl(icon, Modifier.size(size))
    else Avatar(name = serviceInfo.name, seed = serviceInfo.id, modifier = Modifier.size(size), size = size)
}

/**
 * The returned lambda is a RowScope slot that shows the service name as the item title.
 */
internal fun serviceInfoTitle(i18n: I18n, serviceInfo: Service): @Composable RowScope.() -> Unit = {
    ItemTitle(serviceInfo.name)
}

/**
 * The description is passed through i18n.tr, so it is shown translated when a translation exists
 * for that text.
 */
internal fun serviceInfoDetails(i18n: I18n, serviceInfo: Service): @Composable ColumnScope.() -> Unit = {
    SecondaryText(i18n.tr(serviceInfo.description))
}

/**
 * An available service's actions: "Connect" (a sign-in first where the service asks for one) and
 * its menu, which the item's right-click also opens through [contextMenuExpanded].
 */
internal fun serviceActions(
    generator: ServiceGenerator<ServiceInstance>,
    i18n: I18n,
    connectServiceDialogState: MutableState<Boolean>,
    statisticsManager: StatisticsManager,
    localScope: CoroutineScope,
    serviceManager: ServiceManager,
    serviceInfo: Service,
    contextMenuExpanded: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Button(text = i18n.tr("Connect")) {
        // A service that needs a login only raises the dialog flag, and the dialog performs the
        // sign-in. Any other service is connected with DataloreServiceConfig in localScope, so the
        // click handler returns at once.
        if (generator.requiresLogin) connectServiceDialogState.value = true
        else localScope.launch { serviceManager.connect(generator.id, DataloreServiceConfig) }
    }
    DisconnectedServiceMenu(serviceInfo, contextMenuExpanded)
}
