package com.jetbrains.toolbox.extension

/**
 * Private to this file; its two entries match the browsers that have manifest creators.
 */
private enum class CreateFile {

    Chrome,

    Firefox
}
