package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Icon keys shared across the UI. Every key is qualified by GenericImageKeys::class, so a provider
 * that checks its own qualifier, as FileTypeImageProvider does, returns null for these even when a
 * short name matches one of its files. Each key is created once, when the object is first
 * accessed.
 */
object GenericImageKeys {
    /**
     * The string is the short name a provider looks up, so changing it changes which resource is
     * loaded; renaming the property only affects callers. Declarations stay in alphabetical order,
     * matching allKeys().
     */
    val Add: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "add")

    val ArrowRight: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "arrow-right")

    val Blog: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "blog")

    val ChatSend: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chat-send")

    val ChatStop: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chat-stop")

    val Checkmark: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "checkmark")

    val ChevronDown: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chevron-down")

    val ChevronLeft: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chevron-left")

    val ChevronRight: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chevron-right")

    val Close: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "close")

    val Collapse: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "collapse")

    val ConnectionActive: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "connection-active")

    val ConnectionHibernated: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "connection-hibernated")

    /**
     * Short names mix separators: some use a dot, as "context.help", others a hyphen, as
     * "arrow-right". Keep each exactly as written, since "context-help" would be a different name.
     */
    val ContextHelp: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "context.help")

    val Copy: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "copy")

    val Cpu: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "cpu")

    val Delete: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "delete")

    val Documentation: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "documentation")

    val Download: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "download")

    val DownloadLocally: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "download-locally")

    val Drag: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "drag")

    val Error: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "error")

    val ExternalLink: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "external.link")

    val Eye: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "eye")

    val EyeClosed: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "eye.closed")

    val Favorite: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "favorite")

    val FavoriteOutlined: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "favorite.outlined")

    val Feedback: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "feedback")

    val Folder: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "folder")

    val Gift: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "gift")

    val Global: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "global")

    val Home: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "home")

    val Information: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "information")

    val IssueTracker: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "issue.tracker")

    val Link: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "link")

    /**
     * Where GenericImageKeys is the receiver, as in allKeys(), the bare names List and Error refer
     * to these keys.
     */
    val List: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "list")

    val Local: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "local")

    val Lock: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "lock")

    val Memory: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "memory")

    val More: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "more")

    val NewChat: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "new-chat")

    val Offline: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "offline")

    val Panel: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "panel")

    val Plugin: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "plugin")

    val Rename: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "rename")

    val Restart: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "restart")

    val Running: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "running")

    val Search: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "search")

    val Settings: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "settings")

    val Update: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "update")

    val Vcs: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "vcs")

    val Warning: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "warning")

    val WhatsNew: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "whats.new")

    /**
     * A key added to this object must also be added to allKeys(), which lists the keys by hand.
     */
    val WideWindow: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "wide-window")
}
