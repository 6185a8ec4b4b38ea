/*
 * Holds the provider view states split into bundled and external lists.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState

internal data class Providers(
    val bundledProviders: List<ProviderSelectorViewState>,
    val externalProviders: List<ProviderSelectorViewState>,
) {
    /**
     * Built once at construction with bundled entries first; as a body property it is left out of
     * equals and copy.
     */
    val allProviders = bundledProviders + externalProviders
}
