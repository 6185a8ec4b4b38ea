/*
 * Shows an OS-specific folder picker and returns the chosen folder's absolute path, or the initial
 * selection when nothing is chosen. Linux uses a Swing chooser, Windows a native selector parented
 * by the window handle, and macOS an AWT file dialog.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.JBRFileDialog
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef
import java.awt.FileDialog
import java.awt.Window
import java.io.File
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.UIManager
import org.tinylog.kotlin.Logger

class NativeFolderSelector(private val parentWindow: Window, private val windowHandle: Long) {
  /**
   * Brings up native "Select Folder" dialog
   * @param initialSelection initial folder to be selected by the file dialog
   * @return the selected folder path, or [initialSelection] if the dialog was canceled
   */
  fun chooseDirectory(initialSelection: String): String {
    when (OS.type) {
      OS.Type.Linux -> {
        try {
          // A look-and-feel failure is only logged, so the chooser still opens.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        }
        catch (ex: Throwable) {
          Logger.debug(ex)
        }
        val fileChooser = JFileChooser().apply {
          fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
          currentDirectory = File(initialSelection)
        }
        // On cancel this branch returns nothing, so execution falls through to returning
        // initialSelection.
        if (fileChooser.showOpenDialog(parentWindow) == JFileChooser.APPROVE_OPTION) {
          return fileChooser.selectedFile.absolutePath
        }
      }
      OS.Type.Windows -> {
        // The raw handle is wrapped as a pointer so the native dialog is owned by this window.
        val hwnd = WinDef.HWND(Pointer.createConstant(windowHandle))
        val selectedFolder = NativeInteropWin32.INSTANCE.selectFolder(hwnd, WString(initialSelection))
        return selectedFolder.toString()
      }
      OS.Type.Mac -> {
        // FileDialog needs a Frame or Dialog owner; any other Window type throws
        // IllegalStateException.
        val dialog = when (parentWindow) {
          is JFrame -> FileDialog(parentWindow)
          is JDialog -> FileDialog(parentWindow)
          else -> error("unknown window type ${parentWindow::class.qualifiedName}")
        }.apply {
          file = initialSelection
        }

        val jbrDialog = JBRFileDialog.get(dialog)
        if (jbrDialog != null) {
          // enable the directory selection hint
          jbrDialog.hints = jbrDialog.hints or 0x2
        }
        // A modal FileDialog blocks here until the user closes it.
        dialog.isVisible = true
        if (dialog.file != null) {
          val selectedPath = File(dialog.directory, dialog.file)
          // If a file comes back, its parent folder is used, so /a/b/c.txt gives /a/b.
          return if (!selectedPath.isDirectory) {
            selectedPath.parentFile.absolutePath
          }
          else {
            selectedPath.absolutePath
          }
        }
      }
    }
    return initialSelection
  }
}
