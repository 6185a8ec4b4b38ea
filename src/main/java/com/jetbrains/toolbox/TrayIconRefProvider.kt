/*
 * Supplies a JNA native pointer referring to the tray icon.
 */
package com.jetbrains.toolbox

import com.sun.jna.Pointer

interface TrayIconRefProvider {

    fun getTrayIconPtr(): Pointer
}
