package com.jetbrains.toolbox.api.core.ui.icons

/** An icon given as SVG bytes. */
@Deprecated("Use ImageResource")
class SvgIcon @JvmOverloads constructor(val bytes: ByteArray, val type: IconType = IconType.Default) {
    enum class IconType { Default, Masked }
}
