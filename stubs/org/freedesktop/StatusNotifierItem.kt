// Stand-in for the tray interfaces org.freedesktop.StatusNotifierItem / IStatusNotifierItem /
// IconLoader (not in dbus-java, not served by any registry here): a tray item on the D-Bus session
// bus, as the StatusNotifierItem specification describes, with its menu served as com.canonical.dbusmenu,
// registered with the desktop's org.kde.StatusNotifierWatcher. Built on dbus-java.
package org.freedesktop

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import java.awt.Point
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger

/** An icon image: ARGB32 pixels in network byte order, row by row. */
class Pixmap(@field:Position(0) @JvmField val width: Int, @field:Position(1) @JvmField val height: Int,
             @field:Position(2) @JvmField val pixels: ByteArray) : Struct()

object IconLoader {
  /** Reads a [width] x [height] icon stored as raw ARGB32 bytes. */
  fun loadPixmap(width: Int, height: Int, input: InputStream): Pixmap {
    val bytes = input.readAllBytes()
    require(bytes.size == width * height * 4) { "Expected ${width * height * 4} bytes of ARGB data, got ${bytes.size}" }
    return Pixmap(width, height, bytes)
  }
}

@DBusInterfaceName("org.kde.StatusNotifierItem")
interface IStatusNotifierItem : DBusInterface {
  enum class Category { ApplicationStatus, Communications, SystemServices, Hardware }

  fun Activate(x: Int, y: Int)
  fun SecondaryActivate(x: Int, y: Int)
  fun ContextMenu(x: Int, y: Int)
  fun Scroll(delta: Int, orientation: String)
}

@DBusInterfaceName("org.kde.StatusNotifierWatcher")
interface StatusNotifierWatcher : DBusInterface {
  fun RegisterStatusNotifierItem(service: String)
}

class MenuLayout(@field:Position(0) @JvmField val id: Int, @field:Position(1) @JvmField val properties: Map<String, Variant<*>>,
                 @field:Position(2) @JvmField val children: List<Variant<*>>) : Struct()

class LayoutReply<A, B>(@field:Position(0) @JvmField val revision: A, @field:Position(1) @JvmField val layout: B) : Tuple()

class ItemProperties(@field:Position(0) @JvmField val id: Int, @field:Position(1) @JvmField val properties: Map<String, Variant<*>>) : Struct()

class MenuEvent(@field:Position(0) @JvmField val id: Int, @field:Position(1) @JvmField val eventId: String,
                @field:Position(2) @JvmField val data: Variant<*>, @field:Position(3) @JvmField val timestamp: UInt32) : Struct()

class AboutToShowReply<A, B>(@field:Position(0) @JvmField val updatesNeeded: A, @field:Position(1) @JvmField val idErrors: B) : Tuple()

@DBusInterfaceName("com.canonical.dbusmenu")
interface DBusMenu : DBusInterface {
  fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout>
  fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties>
  fun GetProperty(id: Int, name: String): Variant<*>
  fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)
  fun EventGroup(events: List<MenuEvent>): List<Int>
  fun AboutToShow(id: Int): Boolean
  fun AboutToShowGroup(ids: List<Int>): AboutToShowReply<List<Int>, List<Int>>
}

/** Read-only D-Bus properties of [iface]. */
abstract class DBusProperties(private val iface: String) : Properties {
  abstract fun properties(): Map<String, Variant<*>>

  @Suppress("UNCHECKED_CAST")
  override fun <A : Any?> Get(interfaceName: String, propertyName: String): A =
    (properties()[propertyName] ?: throw IllegalArgumentException("No property $propertyName")) as A

  override fun <A : Any?> Set(interfaceName: String, propertyName: String, value: A) =
    throw UnsupportedOperationException("Property $propertyName is read-only")

  override fun GetAll(interfaceName: String): Map<String, Variant<*>> = if (interfaceName == iface) properties() else emptyMap()
}

class StatusNotifierItem(
  private val id: String,
  private val title: String,
  private val category: IStatusNotifierItem.Category,
  private val icons: List<Pixmap>,
  private val iconName: String,
  private val iconThemePath: String,
  private val menu: List<MenuItem>,
) : DBusProperties("org.kde.StatusNotifierItem"), IStatusNotifierItem {
  class MenuItem(val text: String, val action: () -> Unit)

  companion object {
    private const val ITEM_PATH = "/StatusNotifierItem"
    private const val MENU_PATH = "/MenuBar"
    private val counter = AtomicInteger()
  }

  private val connection: DBusConnection = DBusConnectionBuilder.forSessionBus().build()
  val busName: String = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-${counter.incrementAndGet()}"
  @Volatile private var activate: (Point) -> Unit = {}

  /**
   * Status is always Active here, while the StatusNotifierItem specification also allows Passive
   * and NeedsAttention.
   */
  override fun properties(): Map<String, Variant<*>> = mapOf(
    "Category" to Variant(category.name), "Id" to Variant(id), "Title" to Variant(title), "Status" to Variant("Active"),
    "IconName" to Variant(iconName), "IconThemePath" to Variant(iconThemePath),
    "IconPixmap" to Variant(icons, "a(iiay)"), "ItemIsMenu" to Variant(false), "Menu" to Variant(DBusPath(MENU_PATH)),
  )

  private val dbusMenu = object : DBusMenu, DBusProperties("com.canonical.dbusmenu") {
    override fun getObjectPath() = MENU_PATH
    override fun properties(): Map<String, Variant<*>> =
      mapOf("Version" to Variant(UInt32(3)), "TextDirection" to Variant("ltr"), "Status" to Variant("normal"))

    private fun props(itemId: Int): Map<String, Variant<*>> =
      if (itemId == 0) mapOf("children-display" to Variant("submenu")) else mapOf("label" to Variant(menu[itemId - 1].text))

    private fun layout(itemId: Int, depth: Int): MenuLayout = MenuLayout(itemId, props(itemId),
      if (itemId != 0 || depth == 0) emptyList() else menu.indices.map { Variant(layout(it + 1, depth - 1), "(ia{sv}av)") })

    override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout> =
      LayoutReply(UInt32(1), layout(parentId, recursionDepth))

    override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties> =
      ids.filter { it in 0..menu.size }.map { ItemProperties(it, props(it)) }

    override fun GetProperty(id: Int, name: String): Variant<*> = props(id)[name] ?: throw IllegalArgumentException("No property $name")

    override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
      if (eventId == "clicked" && id in 1..menu.size) menu[id - 1].action()
    }

    override fun EventGroup(events: List<MenuEvent>): List<Int> {
      events.forEach { Event(it.id, it.eventId, it.data, it.timestamp) }
      return events.map { it.id }.filter { it !in 0..menu.size }
    }

    override fun AboutToShow(id: Int): Boolean = false
    override fun AboutToShowGroup(ids: List<Int>): AboutToShowReply<List<Int>, List<Int>> =
      AboutToShowReply(emptyList(), ids.filter { it !in 0..menu.size })
  }

  init {
    connection.requestBusName(busName)
    connection.exportObject(ITEM_PATH, this)
    connection.exportObject(MENU_PATH, dbusMenu)
    try {
      connection.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
        .RegisterStatusNotifierItem(busName)
    }
    catch (e: Exception) {
      unregister()
      throw e
    }
  }

  override fun getObjectPath(): String = ITEM_PATH

  fun onActivate(handler: (Point) -> Unit) {
    activate = handler
  }

  override fun Activate(x: Int, y: Int) = activate(Point(x, y))
  /**
   * Secondary activation calls the same handler as Activate, while the StatusNotifierItem
   * specification describes it as a separate, less important action, such as a middle click.
   */
  override fun SecondaryActivate(x: Int, y: Int) = activate(Point(x, y))
  /**
   * ContextMenu does nothing here, while the StatusNotifierItem specification has it ask the item
   * to show its context menu at the given point.
   */
  override fun ContextMenu(x: Int, y: Int) = Unit
  /**
   * Scroll events are ignored here, while the specification has them ask the item to react to a
   * mouse wheel, with delta as the amount and orientation as horizontal or vertical.
   */
  override fun Scroll(delta: Int, orientation: String) = Unit

  /** Takes the item off the bus; the watcher drops it when its bus name goes away. */
  fun unregister() {
    runCatching { connection.unExportObject(ITEM_PATH) }
    runCatching { connection.unExportObject(MENU_PATH) }
    runCatching { connection.releaseBusName(busName) }
    connection.close()
  }
}
