// Stand-in for the IDE icon keys of org.jetbrains.jewel (not served by any registry here): named keys
// that Icon draws as a plain placeholder.
package org.jetbrains.jewel.ui.icons

class IconKey(val path: String)

object AllIconsKeys {
  object Actions {
    val Lightning: IconKey = IconKey("actions/lightning")
  }

  object Vcs {
    val DragHandle: IconKey = IconKey("vcs/dragHandle")
  }
}
