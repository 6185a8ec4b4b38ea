/*
 * Declares the single copy(text) contract that copy-capable scopes must implement.
 */
package com.jetbrains.toolbox.ui.components

interface CopyToClipboardScope {
    fun copy(text: String)
}
