package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

// Action that opens the operating system's proxy settings for the given proxy view model.
internal fun openSystemProxySettingsAction(proxy: SettingsViewModel.Proxy): () -> Unit =
    proxy::openSystemProxySettings
