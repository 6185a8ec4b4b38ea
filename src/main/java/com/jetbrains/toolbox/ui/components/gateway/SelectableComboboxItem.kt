/*
 * Internal interface declaring no members, so implementing it adds no required methods.
 */
package com.jetbrains.toolbox.ui.components.gateway

internal interface SelectableComboboxItem
