/*
 * A runnable extra tray menu entry with a localizable name and an availability flag.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.api.localization.LocalizableString

public interface TrayMenuExtraItem : Runnable {
  public val name: LocalizableString

  public val available: Boolean

}
