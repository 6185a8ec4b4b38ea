/*
 * Two-state enum marking a provider as Loading or Ready.
 */
package com.jetbrains.toolbox.gateway.spaceport

enum class ProviderState {
  Loading, Ready
}
