/*
 * Keeps the AWT toolkit's platform resource bundle, used for hotkey name text, matched to the
 * selected UI language on every system except macOS. A coroutine in the given scope collects the
 * language flow. For each value, it picks the matching JDK awt bundle and installs it through
 * AWTAccessor. A failure is logged and does not stop collection.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.UILanguage
import java.util.ListResourceBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor
import sun.awt.resources.awt
import sun.awt.resources.awt_de
import sun.awt.resources.awt_es
import sun.awt.resources.awt_fr
import sun.awt.resources.awt_it
import sun.awt.resources.awt_ja
import sun.awt.resources.awt_ko
import sun.awt.resources.awt_pt_BR
import sun.awt.resources.awt_zh_CN
import sun.awt.resources.awt_zh_TW

fun localizeHotKeyNames(
  uiLanguage: StateFlow<UILanguage>,
  coroutineScope: CoroutineScope,
  os: OS.Type
) {
  // On macOS nothing is launched, so the toolkit's resources are never replaced here.
  if (os != OS.Type.Mac) {
    coroutineScope.launch {
      // collectLatest cancels unfinished work for an older language when a newer value arrives.
      uiLanguage.collectLatest {
        runCatching {
          val toolkitClassResources: ListResourceBundle = when (it) {
            UILanguage.DE -> awt_de()
            UILanguage.ES_ES -> awt_es()
            UILanguage.FR -> awt_fr()
            UILanguage.IT -> awt_it()
            UILanguage.JA -> awt_ja()
            UILanguage.KO -> awt_ko()
            UILanguage.PT_BR -> awt_pt_BR()
            UILanguage.ZH_CN -> awt_zh_CN()
            UILanguage.ZH_TW -> awt_zh_TW()
            // Base bundle for any other language
            else -> awt()
          }
          // This uses sun.awt internals, which is why the file suppresses the module export
          // warning.
          AWTAccessor.getToolkitAccessor().setPlatformResources(toolkitClassResources)
        }.getOrElse { error -> Logger.error(error, "Hotkeys names aren't set to $it: ${error.message}") }
      }
    }
  }
}
