/*
 * Renders the overview panel for one service, looked up by id through the composition-local
 * service manager, so it must run inside a composition that provides the service manager,
 * statistics manager and translations. The header button depends on the service generator: if it
 * requires login, the click sets a remembered boolean state to true; otherwise the click opens the
 * first instance's URL or connects a new instance on a coroutine. The body shows the translated
 * HTML description, followed by a list of translated links. Each link click logs a statistics
 * event tagged with the service and the link type.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun ServiceOverview(
    serviceId: String,
) {
    val statisticsManager = LocalStatisticsManager.current
    val serviceManager = LocalServiceManager.current
    val i18n = LocalI18n.current
    val localScope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    val connectSpaceDialogState = remember { mutableStateOf<Boolean>(false) }


    // The non-null assertion throws if no generator is registered for serviceId, so callers must
    // pass a known id.
    val gateway = serviceManager.getServiceGenerator(serviceId)!!
    // Collecting as state recomposes the view whenever the instance list changes, which also
    // recomputes hasInstances and the header button's label and action.
    val instances = gateway.serviceInstances.collectAsState().value
    val hasInstances = instances.isNotEmpty()

    // Falls back to the raw serviceId as the title when the generator, its info or the info value
    // is null.
    val title = ViewTitle(trl(serviceManager.getServiceGenerator(serviceId)?.info?.value?.name ?: serviceId))

    val headerActions: @Composable () -> Unit = if (gateway.requiresLogin) {
        {
            // With at least one instance the label offers another instance, so zero instances
            // gives "Sign in to X…" and one or more gives "Sign in to another X instance…".
            val buttonMessage = if (hasInstances) {
                i18n.tr("Sign in to another {{service}} instance…", "service" to gateway.info.value!!.name)
            } else {
                i18n.tr("Sign in to {{service}}…", "service" to gateway.info.value!!.name)
            }

            Button(
                text = buttonMessage,
                primary = true,
                onClick = remember {
                    {
                        // The remember call has no keys, so this lambda is created once; it only
                        // writes to the remembered state object, which keeps the same identity.
                        connectSpaceDialogState.value = true
                    }
                }
            )
        }
    } else {
        {
            // The click lambda is remembered with every value it captures as a key, so a new
            // instance list rebuilds it and a click never acts on an old snapshot.
            Button(
                text = i18n.tr("Open…"),
                primary = true,
                onClick = remember(
                    localScope,
                    hasInstances,
                    uriHandler,
                    instances,
                    serviceManager,
                    serviceId
                ) {
                    {
                        // Open the first known instance, or connect a new one if there is none yet
                        localScope.launch {
                            // hasInstances and instances come from the same snapshot, so first()
                            // finds an element whenever this branch runs.
                            if (hasInstances) uriHandler.openUri(instances.first().instanceUrl)
                            else serviceManager.connect(serviceId, DataloreServiceConfig)
                        }
                    }
                }
            )
        }
    }

    IslandView(
        title = title,
        headerActions = headerActions,
    ) {
        ScrollableColumn(
            padding = PaddingValues(2.5.unit),
        ) {
            SimpleHtmlView(
                html = i18n.tr(gateway.info.value!!.productOverview.htmlDescription)
            )

            ViewSeparator()

            ToolLinksList {
                // Each link keeps its type while its name and URL are passed through translation.
                gateway.info.value!!.productOverview.additionalLinks.map { additionalLink ->

                    val link = ProductOverviewAdditionalLink(
                        type = additionalLink.type,
                        name = i18n.tr(additionalLink.name),
                        link = i18n.tr(additionalLink.link)
                    )

                    // Keyed on the manager, the gateway and the link, so each link keeps its own
                    // logging lambda across recompositions.
                    val function = remember(
                        statisticsManager,
                        gateway,
                        additionalLink
                    ) {
                        {
                            // Records an OPEN action from the mouse, with the service's statistics
                            // id and the clicked link's type.
                            statisticsManager.logger.logVararg(
                                Fus.Counters.UI.servicesOpenWebsite
                            ) {
                                action = FusEnums.UIAction.OPEN
                                generator = FusEnums.UIGenerator.MOUSE
                                service = gateway.fusId
                                linkType = additionalLink.type
                            }
                        }
                    }

                    ToolLink(
                        productLink = link,
                        onClick = function
                    )
                }
            }
        }
    }
}
