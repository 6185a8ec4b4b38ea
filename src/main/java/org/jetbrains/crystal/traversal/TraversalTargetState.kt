/*
 * Holds one target's focus requester and last known focus flag.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.ui.focus.FocusRequester

internal class TraversalTargetState {
    val focusRequester = FocusRequester()
    var isFocused = false
}
