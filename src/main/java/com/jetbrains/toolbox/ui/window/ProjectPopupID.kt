package com.jetbrains.toolbox.ui.window

/**
 * Identifier for the small project popup an IDE asks for, keyed by the name "ProjectPopup".
 */
object ProjectPopupID : WindowID("ProjectPopup")
