/*
 * Shows a system tray icon through a path chosen per operating system, and routes clicks and menu
 * items to the supplied callbacks. On macOS and Windows, the native icon is created in a coroutine
 * on the primordial dispatcher. Its handle is stored in myPtr, which getTrayIconPtr, hide and the
 * location lookup read later; until that coroutine finishes, the handle is Pointer(0L). On Linux,
 * a StatusNotifierItem is built synchronously and kept in linuxTray, which hide clears and
 * unregisters. Headless runs skip both creation and hiding.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.TrayIconRefProvider
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.getPrimordial
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.TrayIconCallback
import com.jetbrains.toolbox.interop.TrayIconMenuAction
import com.jetbrains.toolbox.interop.TrayIconQuitCallback
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.freedesktop.IStatusNotifierItem
import org.freedesktop.IconLoader
import org.freedesktop.StatusNotifierItem
import org.tinylog.kotlin.Logger

class TrayIcon(
  private val themeManager: ThemeManager,
  private val statisticsManager: StatisticsManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val toggle: (Point) -> Unit,
  private val show: (Point) -> Unit,
  private val quit: () -> Unit,
  private val menuActions: List<ContextMenuItem>,
  private val coroutineScope: CoroutineScope
) : TrayIconRefProvider {
  /**
   * Holds at most one StatusNotifierItem: compareAndSet in initLinuxTray and getAndUpdate in
   * hideLinuxTray let only one caller install it and only one caller unregister it.
   */
  private val linuxTray = AtomicReference<StatusNotifierItem?>(null)
  /**
   * Native handle for the macOS or Windows icon. It stays Pointer(0L) on Linux, when headless, or
   * until the init coroutine assigns it, and nativeTrayLocation treats that value as no icon.
   */
  private var myPtr: Pointer = Pointer(0L)

  init {
    initTray()
  }

  override fun getTrayIconPtr(): Pointer {
    return myPtr
  }

  private fun initTray() {
    if (isHeadless()) return

    if (OS.isMac()) {
      coroutineScope.launch(Dispatchers.getPrimordial()) {
        myPtr = initMacOsTray()
      }
    } else if (OS.isLinux()) {
      return initLinuxTray()
    } else if (OS.isWindows()) {
      coroutineScope.launch(Dispatchers.getPrimordial()) {
        myPtr = initWindowsTray()
      }
    } else Pointer(0L)
  }

  fun hide() {
    if (isHeadless()) return

    if (OS.isMac()) {
      coroutineScope.launch(Dispatchers.getPrimordial()) { NativeInteropMacOs.INSTANCE.hideTrayIcon() }
    } else {
      if (OS.isLinux()) {
        hideLinuxTray()
      } else {
        if (OS.isWindows()) {
          coroutineScope.launch(Dispatchers.getPrimordial()) { NativeInteropWin32.INSTANCE.removeTrayIcon(getTrayIconPtr()) }
        }
      }
    }
  }


  private fun initMacOsTray(): Pointer {
    // A click logs a single-click statistic, then forceShow picks show over toggle, passing the
    // click coordinates truncated from Double to Int.
    val showTrayIcon = NativeInteropMacOs.INSTANCE.showTrayIcon(themeManager.nativeThemeCallback, NativeCallbackHolder.hold(NativeInteropMacOs.MacOsTrayIconCallback { x, y, forceShow ->
      statisticsManager.logger.let { logger ->
        logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.SINGLE_CLICK)
      }

      val point = Point(x.toInt(), y.toInt())
      if (forceShow) {
        show(point)
      } else {
        toggle(point)
      }
    }))

    menuActions.forEach { (text, action) ->
      NativeInteropMacOs.INSTANCE.insertMenuItem(showTrayIcon, text, NativeCallbackHolder.hold(TrayIconMenuAction {
        action()
      }))
    }

    // If the native call returns null, this throws inside the launched coroutine, so myPtr keeps
    // its zero value.
    return showTrayIcon!!
  }

  private fun initLinuxTray() {
    try {
      // here we register the StatusNotifierItem.
      val menu = menuActions.map { (text, action) ->
        StatusNotifierItem.MenuItem(text) { action() }
      }

      val classLoader = Thread.currentThread().contextClassLoader
      // Only the sizes whose resource exists are kept, because mapNotNull drops missing ones, so
      // the icon list may be empty.
      val icons = listOf(16, 22, 24, 32, 48, 64).mapNotNull { size ->
        classLoader.getResourceAsStream("toolbox$size.argb")?.use { inputStream ->
          IconLoader.loadPixmap(size, size, inputStream)
        }
      }
      try {
        val tray = StatusNotifierItem(
          "com.jetbrains.toolbox", "JetBrains Toolbox", IStatusNotifierItem.Category.ApplicationStatus, icons, "toolbox-tray-color",
          osIntegrationManager.installationPath.toString(), menu
        )
        // Only the first registration attaches the activate handler; a later call keeps the
        // existing instance and only logs.
        if (linuxTray.compareAndSet(null, tray)) {
          tray.onActivate { show(Point(it.x, it.y)) }
        } else {
          Logger.debug("Tray icon already registered")
        }

        Logger.info("Initialized StatusNotifierItem")
      } catch (t: Throwable) {
        Logger.error(t, "Failed to initialize StatusNotifierItem")
      }
    } catch (t: Throwable) {
      Logger.error(t, "Failed to create tray icon")
    }
  }

  private fun hideLinuxTray() {
    linuxTray.getAndUpdate { null }?.let { statusNotifierItem ->
      Logger.debug("Unregistering StatusNotifierItem $statusNotifierItem")
      statusNotifierItem.unregister()
    }
  }

  private fun initWindowsTray(): Pointer {
    // The click callback captures this value, so the debounce state lasts as long as that
    // callback. Example: clicks at 1000 ms and 1200 ms give a delta of 200, so the second is
    // skipped and lastRequestTime stays 1000; a third click at 1260 ms has a delta of 260 and
    // toggles.
    var lastRequestTime = 0L
    val trayIconPtr = NativeInteropWin32.INSTANCE.showTrayIcon(NativeCallbackHolder.hold(TrayIconQuitCallback {
      quit()
    }), NativeCallbackHolder.hold(TrayIconCallback { _, _, forceShowRequested ->
      statisticsManager.logger.let { logger ->
        logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.SINGLE_CLICK)
      }

      // Windows ignores the callback's coordinates and takes the position from
      // getShowPointByInsets.
      val point = getShowPointByInsets()

      if (forceShowRequested) {
        show(point)
      } else {
        // Ignore toggle requests repeated within 250ms
        val now = System.currentTimeMillis()
        val delta = now - lastRequestTime
        if (delta < 250L) {
          Logger.info("Skipping repeated toggle request in ${delta}ms")
          return@TrayIconCallback
        }
        lastRequestTime = now

        toggle(point)
      }
    }))

    menuActions.forEach { (text, action) ->
      NativeInteropWin32.INSTANCE.addTrayMenuItem(trayIconPtr, WString(text), NativeCallbackHolder.hold(TrayIconMenuAction {
        action()
      }))
    }

    return trayIconPtr!!
  }

  /**
   * Both branches return the nativeTrayLocation result unchanged, including Point.zero when there
   * is no native handle.
   */
  suspend fun getLocation(): Point? {
    val location = nativeTrayLocation()
    if (location != Point.zero)
      return location

    return location
  }

  /**
   * Turns the callback-based lookup into a suspend call. On macOS it resumes when the native
   * menubar callback fires; otherwise it resumes immediately. On Linux myPtr is never set, so the
   * result is always Point.zero.
   */
  private suspend fun nativeTrayLocation(): Point = suspendCoroutine { cont ->
    if (getTrayIconPtr() == Pointer(0L)) {
      Logger.debug { "trayIconPtr is null, skipping tray location calculation" }
      cont.resume(Point.zero)
    } else if (OS.isMac()) {
      NativeInteropMacOs.INSTANCE.withMenubarIconLocation(getTrayIconPtr(), NativeInteropMacOs.MacOsMenubarIconLocationCallback { x: Double, y: Double ->
        cont.resume(Point(x.toInt(), y.toInt()))
      })
    } else {
      cont.resume(getShowPointByInsets())
    }
  }
}
