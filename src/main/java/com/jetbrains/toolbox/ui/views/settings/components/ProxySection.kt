/*
 * Renders the proxy settings form: a choice of proxy type, then fields that fade in only for the
 * chosen type (a configuration URL for Automatic, address and port for HTTP or SOCKS), optional
 * username and password, and a connection error line. ProxySection wraps the form in a
 * collapsible, highlightable section, while the public ProxySettings reads the view model's state
 * flow and renders nothing until a state exists. Both lead into the private ProxySettings. Every
 * edit is kept in a local TextFieldValue and passed to the view model only when its text changes,
 * so cursor or selection moves alone never reach the model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun ProxySection(
    state: SettingsViewState.Proxy,
    model: SettingsViewModel.Proxy,
    onHeaderClick: (() -> Unit)? = {},
    expanded: Boolean = false
) = with(LocalI18n.current) {
    CollapsibleSection(
        { Text(tr("Proxy")) }, tr("Proxy"),
        modifier = Modifier.highlightable(FormFields.Proxy),
        expanded = expanded, onHeaderClick = onHeaderClick ?: {}
    ) {
        // Calls the private overload, passing along the bringContentIntoView that is available
        // inside the section content, so a field that fades in can be scrolled into view.
        ProxySettings(state, model, bringContentIntoView = { bringContentIntoView() })
    }
}

@Composable
fun ProxySettings(
    viewModel: SettingsViewModel.Proxy,
    paddings: PaddingValues = DefaultFieldPaddings,
    compactView: Boolean
) {
    // The flow holds a nullable state, so while it is null nothing is composed. This overload
    // passes no bringContentIntoView, so fields that appear here are never scrolled into view.
    val state by viewModel.state.collectAsState()

    state?.let {
        ProxySettings(
            state = it,
            viewModel = viewModel,
            paddings = paddings,
            compactView = compactView
        )
    }
}

@Composable
private fun ProxySettings(
    state: SettingsViewState.Proxy,
    viewModel: SettingsViewModel.Proxy,
    paddings: PaddingValues = DefaultFieldPaddings,
    compactView: Boolean = false,
    bringContentIntoView: (() -> Unit)? = null
) = with(LocalI18n.current) {
    // Start and end padding are resolved against the current layout direction, so a right-to-left
    // layout swaps them.
    Column(
        Modifier.padding(
            start = paddings.calculateStartPadding(LocalLayoutDirection.current),
            top = paddings.calculateTopPadding(),
            end = paddings.calculateEndPadding(LocalLayoutDirection.current),
            bottom = paddings.calculateBottomPadding()
        ),
        Arrangement.Top, Alignment.Start
    ) {
        // Each available type becomes a radio item that is enabled only when state.enabled is
        // true. Selecting an item goes to onProxyTypeChange, and the checked item always follows
        // state.type from the model.
        RadioButtonGroup(
            state.availableTypes.map { type ->
                RadioItem(type, state.enabled) {
                    // The Configure link appears only for the System type, and only when system
                    // proxy settings can be opened. Every other type shows just its localized
                    // name.
                    if (type == SettingsViewState.Proxy.Type.System && state.systemProxySettingsAvailable) {
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(type.localize(this@with))
                            Spacer(Modifier.width(12.dp))
                            Link(tr("Configure…"), onClick = viewModel::openSystemProxySettings)
                        }
                    } else {
                        Text(type.localize(this@with))
                    }
                }
            },
            selectedValue = state.type,
            modifier = Modifier.padding(bottom = if (compactView) 0.dp else 14.dp),
            onCheckedChange = viewModel::onProxyTypeChange
        )

        // animateContentSize smooths the height change while one type's panel fades out and
        // another's fades in.
        Box(Modifier.animateContentSize(fastTween()), contentAlignment = Alignment.TopStart) {
            FastFadeInOut(
                state.type == SettingsViewState.Proxy.Type.Automatic,
                onAnimationEnd = { isContentVisible ->
                    if (isContentVisible) {
                        bringContentIntoView?.invoke()
                    }
                }
            ) {
                // remember has no key, so after first composition the field keeps the user's text
                // and cursor. A later change to state.configurationUrl does not reset it.
                var configurationUrl by remember { mutableStateOf(TextFieldValue(state.configurationUrl)) }
                Input(
                    value = configurationUrl,
                    onValueChange = {
                        if (it.text != configurationUrl.text) {
                            viewModel.onConfigurationUrlChange(it.text)
                        }
                        configurationUrl = it
                    },
                    enabled = state.enabled,
                    label = tr("Configuration URL")
                )
            }
            FastFadeInOut(
                state.type == SettingsViewState.Proxy.Type.HTTP || state.type == SettingsViewState.Proxy.Type.SOCKS,
                onAnimationEnd = { isContentVisible ->
                    if (isContentVisible) {
                        bringContentIntoView?.invoke()
                    }
                }
            ) {
                // With Material's 280 dp minimum width, the address gets 210 dp and the port gets
                // 280 - 210 - 12 = 58 dp. Together with the 12 dp gap, the row is exactly one
                // standard field wide.
                val addressWidth = TextFieldDefaults.MinWidth * 3 / 4
                val gapWidth = 12.dp
                val portWidth = TextFieldDefaults.MinWidth - addressWidth - gapWidth
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(gapWidth)
                ) {
                    // Like the URL field, host and port are seeded once from state and then owned
                    // locally. Only real text changes reach onHostChange and onPortChange.
                    var host by remember { mutableStateOf(TextFieldValue(state.host)) }
                    Input(
                        value = host,
                        modifier = Modifier.width(addressWidth),
                        onValueChange = {
                            if (it.text != host.text) {
                                viewModel.onHostChange(it.text)
                            }
                            host = it
                        },
                        enabled = state.enabled,
                        label = tr("Address")
                    )
                    var port by remember { mutableStateOf(TextFieldValue(state.port)) }
                    Input(
                        value = port,
                        modifier = Modifier.width(portWidth),
                        onValueChange = {
                            if (it.text != port.text) {
                                viewModel.onPortChange(it.text)
                            }
                            port = it
                        },
                        enabled = state.enabled,
                        label = tr("Port")
                    )
                }
            }
        }

        // The credentials block exists only when the state carries a username, not null. It is
        // hidden whenever the type is Disabled.
        state.username?.let {
            FadeInOut(state.type != SettingsViewState.Proxy.Type.Disabled) {
                var userNameField by remember { mutableStateOf(TextFieldValue(it)) }
                // Null means the password is not known yet. The field then shows empty text with
                // isValueLoaded false until the effect below fills it in.
                var passwordField by remember { mutableStateOf<TextFieldValue?>(null) }

                KeyWithSecretValue(
                    null,
                    null,
                    key = userNameField,
                    value = passwordField ?: TextFieldValue(""),
                    isValueLoaded = passwordField != null,
                    valueLabel = tr("Password"),
                    keyLabel = tr("Username"),
                    enabled = state.enabled,
                    paddingValues = PaddingValues(),
                    onKeyInput = { newUserName ->
                        if (newUserName.text != userNameField.text) {
                            viewModel.onUsernameChange(newUserName.text)
                        }
                        userNameField = newUserName
                    },
                    onValueInput = { newPassword ->
                        if (newPassword.text != passwordField?.text) {
                            viewModel.onPasswordChange(newPassword.text)
                        }
                        passwordField = newPassword
                    },
                )

                // Keeps the password field in sync with the stored password
                LaunchedEffect(state.password) {
                    // The effect restarts whenever state.password changes. The field is
                    // overwritten only when the stored text differs from the local text, so the
                    // model echoing the user's own input leaves the cursor alone. A null stored
                    // password turns the field back to its not-loaded state.
                    val savedPassword = state.password
                    if (savedPassword != passwordField?.text) {
                        passwordField = savedPassword?.let { password -> TextFieldValue(password) }
                    }
                }
            }
        }

        // Only a Failure status yields a message. Any other status, or a null message, hides the
        // error row.
        val connectivityError = (state.status as? SettingsViewState.Proxy.ConnectionStatus.Failure)?.message
        FadeInOut(connectivityError != null) {
            Row(
                modifier = Modifier.padding(top = 22.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    GenericImageKeys.error, size = 2.unit, tint = CrystalPalette.Statuses.red.current,
                )
                Spacer(Modifier.width(6.dp))
                // The visibility flag does not narrow the nullable message inside this content, so
                // an empty string is given as the fallback text.
                Text(
                    connectivityError?.localize(this@with) ?: "",
                    color = CrystalPalette.Statuses.red.current,
                )
            }
        }
    }
}
