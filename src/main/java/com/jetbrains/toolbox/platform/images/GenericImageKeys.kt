/*
 * Declares the generic image keys as read-only properties of a single object, each built by
 * imageKey from GenericImageKeys::class and a fixed name string. Code that needs a generic icon
 * reads a property here and hands the ImageKey on. An ImageProvider such as the file-type one
 * checks isQualifiedBy against its own key class before it uses the name, so the qualifier given
 * here is checked ahead of the name.
 */
package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Kotlin creates this object, and with it every key below, on first access. Each later read
 * returns the same ImageKey instances.
 */
object GenericImageKeys {
    /**
     * Every key passes GenericImageKeys::class first, so all keys in this object share one
     * qualifier and differ only by their name string.
     */
    val add: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "add")

    /**
     * Name strings are literal, not derived from property names. Here arrowRight becomes
     * "arrow-right" with a hyphen, while contextHelp below becomes "context.help" with a dot.
     */
    val arrowRight: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "arrow-right")

    val blog: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "blog")

    val chatSend: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chat-send")

    val chatStop: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chat-stop")

    val checkmark: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "checkmark")

    val chevronDown: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chevron-down")

    val chevronLeft: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chevron-left")

    val chevronRight: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "chevron-right")

    val close: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "close")

    val collapse: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "collapse")

    val connectionActive: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "connection-active")

    val connectionHibernated: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "connection-hibernated")

    /**
     * The dot is part of the name exactly as written. Replacing it with a hyphen would give a
     * different name even though the property would still be called contextHelp.
     */
    val contextHelp: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "context.help")

    val copy: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "copy")

    val cpu: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "cpu")

    val delete: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "delete")

    val documentation: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "documentation")

    val download: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "download")

    /**
     * This name differs from download's, so the two keys stay distinct even though
     * "download-locally" starts with "download".
     */
    val downloadLocally: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "download-locally")

    val drag: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "drag")

    val error: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "error")

    val externalLink: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "external.link")

    val eye: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "eye")

    /**
     * This is a separate name from eye's, so eye and eyeClosed are two keys, not one key with a
     * state.
     */
    val eyeClosed: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "eye.closed")

    val favorite: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "favorite")

    val favoriteOutlined: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "favorite.outlined")

    val feedback: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "feedback")

    val folder: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "folder")

    val gift: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "gift")

    val global: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "global")

    val home: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "home")

    val information: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "information")

    val issueTracker: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "issue.tracker")

    val link: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "link")

    val list: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "list")

    val local: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "local")

    val lock: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "lock")

    val memory: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "memory")

    val more: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "more")

    /**
     * Uses a hyphen like "chat-send" and "chat-stop", but the word order differs, so it does not
     * share their "chat-" prefix.
     */
    val newChat: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "new-chat")

    val offline: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "offline")

    val panel: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "panel")

    val plugin: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "plugin")

    val rename: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "rename")

    val restart: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "restart")

    val running: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "running")

    val search: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "search")

    val settings: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "settings")

    val update: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "update")

    val vcs: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "vcs")

    val warning: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "warning")

    val whatsNew: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "whats.new")

    val wideWindow: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "wide-window")

    /**
     * Position inside the object has no effect on lookup, since no key here refers to another and
     * each one is built only from its own literal.
     */
    val osWindows: ImageKey =
        com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "os-windows")

    /**
     * Two properties given the same name string would carry the same qualifier and name. A new key
     * therefore needs a name not already used in this object if it is meant to stay distinct.
     */
    val space: ImageKey = com.jetbrains.toolbox.platform.image.imageKey(GenericImageKeys::class, "space")
}
