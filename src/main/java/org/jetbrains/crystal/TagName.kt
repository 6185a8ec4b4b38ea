package org.jetbrains.crystal

/**
 * Lists the tag kinds along with the raw names that the tag factory matches against.
 */
internal enum class TagName(val rawName: String) {
    Text(""),
    Preformatted("pre"),
    Bold("b"),
    Url("url"),
    Link("link"),
    Icon("icon");
}
