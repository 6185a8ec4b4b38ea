/*
 * In SNAPSHOT builds only, turns on coroutine dumps and appends them to the runtime's jstack
 * output; also keeps an app-reopened listener for others to read.
 */
package com.jetbrains.toolbox.entry

import com.intellij.diagnostic.dumpCoroutines
import com.intellij.diagnostic.enableCoroutineDump
import com.jetbrains.JBR
import com.jetbrains.toolbox.Build
import java.awt.desktop.AppReopenedListener

object JBRSetup {
    fun setupJBR() {
        if (Build.isSNAPSHOT) {
            enableCoroutinesDump()
        }
    }

    private fun enableCoroutinesDump() {
        // NoClassDefFoundError is swallowed, so a runtime without these classes just skips the
        // dump.
        try {
            enableCoroutineDump()
            JBR.getJstack()?.includeInfoFrom {
                "\n---------- Coroutine dump ----------\n${dumpCoroutines()}\n"
            }
        } catch (_: NoClassDefFoundError) {
        }
    }

    var listener: AppReopenedListener? = null

    fun setupOpenWindowEventListener(listener: AppReopenedListener) {
        this.listener = listener
    }
}
