/*
 * Models the choices for an SSH executable: a default option, one specific executable, or a custom
 * entry.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.openssh.SshExecutable

internal sealed interface SshExecutableItem {
    data object Default : SshExecutableItem {
        override fun toString(): String {
            return "Default"
        }
    }

    /**
     * Wraps one executable, so equality follows the wrapped value.
     */
    data class Entry(val sshExecutable: SshExecutable) : SshExecutableItem

    data object Custom : SshExecutableItem {
        override fun toString(): String {
            return "Custom"
        }
    }
}
