/*
 * Raises an AWT window on X11. It reaches the window's peer through internal AWT access, reads the
 * native window id by reflection, and passes it to native calls on an opened display, which a
 * finally block closes. Any failure is logged and the call simply returns.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.desktop.os

import com.jetbrains.toolbox.interop.NativeInteropLinux
import java.awt.Window
import java.awt.peer.ComponentPeer
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor

object LinuxUtil {
	fun activateApp(awtWindow: Window) {
		try {
			val accessor = AWTAccessor.getComponentAccessor()
			if (accessor == null) {
				Logger.error("Could not get component accessor")
				return
			}
			val peer: ComponentPeer? = accessor.getPeer(awtWindow)
			if (peer == null) {
				Logger.error("Could not get component peer")
				return
			}
			// Reflection reads the id from the peer's getWindow method. A peer of any other class
			// ends the call.
			val windowId = try {
				val peerClass = Class.forName("sun.awt.X11ComponentPeer")
				if (peerClass.isInstance(peer)) {
					val getWindowMethod = peerClass.getDeclaredMethod("getWindow")
					getWindowMethod.invoke(peer) as Long
				} else {
					Logger.error("Component peer is not an instance of X11ComponentPeer")
					return
				}
			} catch (e: Exception) {
				Logger.error(e, "Failed to access X11 window ID using reflection")
				return
			}

			val display = NativeInteropLinux.INSTANCE.getDisplay()

			// Properties are set before the window is raised.
			try {
				NativeInteropLinux.INSTANCE.setWindowProperties(display, windowId)
				NativeInteropLinux.INSTANCE.bringWindowToFront(display, windowId)
			} finally {
				NativeInteropLinux.INSTANCE.closeDisplay(display)
			}
		} catch (e: Exception) {
			Logger.error(e)
		}
	}
}
