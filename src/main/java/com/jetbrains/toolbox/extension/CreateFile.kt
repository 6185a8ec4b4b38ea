package com.jetbrains.toolbox.extension

/**
 * Qualifies the Koin bindings of this package; its two entries match the browsers that have manifest creators.
 */
internal enum class CreateFile {

    Chrome,

    Firefox
}
