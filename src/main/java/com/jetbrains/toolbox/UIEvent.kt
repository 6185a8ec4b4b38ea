/*
 * Enumerates the events the UI reacts to, grouped as notifications, window visibility, proxy
 * credential prompts, gateway navigation, and opening cleanup or settings screens. Because the
 * interface is sealed, a when over UIEvent can be exhaustive.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.ui.components.UiPage

sealed interface UIEvent {
    /**
     * This is a plain class, not a data class, so two events with the same message are not equal.
     */
    class Notification(val message: String) : UIEvent

    class InAppNotification(val message: String) : UIEvent

    class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent

    data object ShowWindow : UIEvent
    data object HideWindow : UIEvent

    data object CloseWindow : UIEvent

    class GatewayShowProvider(val providerId: String, val expandNewEnvForm: Boolean) : UIEvent

    class GatewayShowPage(val providerId: String, val page: UiPage) : UIEvent

    /**
     * providerId is private, so consumers can read only the page.
     */
    class GatewayHidePage(private val providerId: String, val page: UiPage) : UIEvent

    class GatewayShowEnvironment(val providerId: String, val environmentId: String) : UIEvent

    /**
     * The internal constructor limits creation to this module, while the type stays public.
     * devEnvironmentId defaults to null.
     */
    data class OpenLeftoversIDEDirectories internal constructor(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent

    data object OpenFrontendToolsCleanup : UIEvent

    data class OpenSettings internal constructor(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent
}
