package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration
import com.jetbrains.toolbox.platform.image.ImageResource
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shown instead of the environments while no CodeCanvas account is signed in: the user gives the
 * server address and signs in in the browser; the browser comes back with a `jetbrains://gateway`
 * link that the provider's handleCustomUri completes.
 */
class SpaceportLoginPage(
    override val iconResource: ImageResource,
    private val authManager: PluginAuthManager<SpaceportAccount, SpaceportLoginConfiguration>,
    private val desktopManager: LocalDesktopManager,
    private val i18n: LocalizableStringFactory,
) : UiPage(i18n.ptrl("Log in to CodeCanvas")) {
    override val description: LocalizableString = i18n.ptrl("Enter the address of your CodeCanvas server")

    private val serverField = TextField(i18n.ptrl("Server URL"), "https://") {
        if (runCatching { URI(it).host }.getOrNull().isNullOrBlank()) ValidationResult.Invalid(i18n.ptrl("Enter a valid URL")) else ValidationResult.Valid
    }

    override val fields: StateFlow<List<UiField>> = MutableStateFlow(listOf(serverField))

    private val loginAction = object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("Log in")
        override fun run() {
            val server = serverField.contentState.value.trim().trimEnd('/')
            desktopManager.openUrl(URI(authManager.initiateLogin(SpaceportLoginConfiguration(server))).toURL())
        }
    }

    override val actionButtons: StateFlow<List<ActionDescription>> = MutableStateFlow(listOf(loginAction))
    override val defaultButton: StateFlow<ActionDescription?> = MutableStateFlow(loginAction)
}
