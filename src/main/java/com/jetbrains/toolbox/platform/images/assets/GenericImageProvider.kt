/*
 * Turns image keys from the generic set into drawable sources. A caller hands resolveImage an
 * ImageKey and a dark-theme flag. The key is first checked against GenericImageKeys, and its short
 * name is then matched against a fixed table. Most names map to vector assets imported from the
 * vector package, while a few load SVG files through a resource reader rooted at images/. Keys
 * outside the generic set, unknown names and the name list all yield null rather than an error.
 * The reader is the only state, built once per provider instance and reused for each file lookup.
 */
package com.jetbrains.toolbox.platform.images.assets

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.assets.vector.add
import com.jetbrains.toolbox.platform.images.assets.vector.arrowRight
import com.jetbrains.toolbox.platform.images.assets.vector.blog
import com.jetbrains.toolbox.platform.images.assets.vector.checkmark
import com.jetbrains.toolbox.platform.images.assets.vector.chevronDown
import com.jetbrains.toolbox.platform.images.assets.vector.chevronLeft
import com.jetbrains.toolbox.platform.images.assets.vector.chevronRight
import com.jetbrains.toolbox.platform.images.assets.vector.close
import com.jetbrains.toolbox.platform.images.assets.vector.collapse
import com.jetbrains.toolbox.platform.images.assets.vector.connectionActive
import com.jetbrains.toolbox.platform.images.assets.vector.connectionHibernated
import com.jetbrains.toolbox.platform.images.assets.vector.contextHelp
import com.jetbrains.toolbox.platform.images.assets.vector.copy
import com.jetbrains.toolbox.platform.images.assets.vector.delete
import com.jetbrains.toolbox.platform.images.assets.vector.documentation
import com.jetbrains.toolbox.platform.images.assets.vector.download
import com.jetbrains.toolbox.platform.images.assets.vector.downloadLocally
import com.jetbrains.toolbox.platform.images.assets.vector.drag
import com.jetbrains.toolbox.platform.images.assets.vector.error
import com.jetbrains.toolbox.platform.images.assets.vector.externalLink
import com.jetbrains.toolbox.platform.images.assets.vector.eye
import com.jetbrains.toolbox.platform.images.assets.vector.eyeClosed
import com.jetbrains.toolbox.platform.images.assets.vector.favorite
import com.jetbrains.toolbox.platform.images.assets.vector.favoriteOutlined
import com.jetbrains.toolbox.platform.images.assets.vector.feedback
import com.jetbrains.toolbox.platform.images.assets.vector.folder
import com.jetbrains.toolbox.platform.images.assets.vector.gift
import com.jetbrains.toolbox.platform.images.assets.vector.global
import com.jetbrains.toolbox.platform.images.assets.vector.home
import com.jetbrains.toolbox.platform.images.assets.vector.information
import com.jetbrains.toolbox.platform.images.assets.vector.issueTracker
import com.jetbrains.toolbox.platform.images.assets.vector.link
import com.jetbrains.toolbox.platform.images.assets.vector.local
import com.jetbrains.toolbox.platform.images.assets.vector.lock
import com.jetbrains.toolbox.platform.images.assets.vector.more
import com.jetbrains.toolbox.platform.images.assets.vector.newChat
import com.jetbrains.toolbox.platform.images.assets.vector.offline
import com.jetbrains.toolbox.platform.images.assets.vector.panel
import com.jetbrains.toolbox.platform.images.assets.vector.plugin
import com.jetbrains.toolbox.platform.images.assets.vector.rename
import com.jetbrains.toolbox.platform.images.assets.vector.restart
import com.jetbrains.toolbox.platform.images.assets.vector.running
import com.jetbrains.toolbox.platform.images.assets.vector.search
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import com.jetbrains.toolbox.platform.images.assets.vector.update
import com.jetbrains.toolbox.platform.images.assets.vector.vcs
import com.jetbrains.toolbox.platform.images.assets.vector.warning
import com.jetbrains.toolbox.platform.images.assets.vector.whatsNew
import com.jetbrains.toolbox.platform.images.assets.vector.wideWindow
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

internal class GenericImageProvider : ImageProvider {
    /**
     * Paths passed to resourceImage below are relative to this images/ prefix, so cpu.svg and
     * third-party/windows.svg are both looked up beneath it.
     */
    private val reader: ResourceReader =
        jvmResourceReader("images/")

    /**
     * Returns null rather than throwing for any key it cannot serve. The isDark flag reaches only
     * the chat-stop branch; every other entry returns the same source whatever the theme.
     */
    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        // The qualification test comes first. A key from another set returns null from the whole
        // function here, so the name table below is never consulted, even if that key's short name
        // matches one of its entries.
        val shortName = when {
            key isQualifiedBy GenericImageKeys::class -> key.shortName
            else -> return null
        }

        // Names are matched as exact strings, including their separators: issue.tracker and
        // eye.closed use dots while chevron-right and new-chat use hyphens, so a key spelled with
        // the other separator falls to else and yields null. Vector entries return the asset's
        // sourceImage, and file entries build a source from the reader. For example, os-windows
        // reads third-party/windows.svg under images/, which is the same file
        // ThirdPartyImageProvider loads for its windows key. chat-stop passes the short name
        // itself, without an .svg suffix, together with isDark and allowTint = false. list maps to
        // null explicitly, the same result as an unknown name.
        return when (shortName) {
            "delete" -> delete.sourceImage
            "favorite" -> favorite.sourceImage
            "information" -> information.sourceImage
            "search" -> search.sourceImage
            "lock" -> lock.sourceImage
            "chevron-right" -> chevronRight.sourceImage
            "update" -> update.sourceImage
            "blog" -> blog.sourceImage
            "plugin" -> plugin.sourceImage
            "warning" -> warning.sourceImage
            "error" -> error.sourceImage
            "chat-send" -> resourceImage(reader, "chat-send.svg")
            "drag" -> drag.sourceImage
            "checkmark" -> checkmark.sourceImage
            "local" -> local.sourceImage
            "eye" -> eye.sourceImage
            "gift" -> gift.sourceImage
            "chat-stop" -> resourceImage(reader, shortName, isDark, allowTint = false)
            "download-locally" -> downloadLocally.sourceImage
            "issue.tracker" -> issueTracker.sourceImage
            "settings" -> settings.sourceImage
            "eye.closed" -> eyeClosed.sourceImage
            "folder" -> folder.sourceImage
            "wide-window" -> wideWindow.sourceImage
            "chevron-left" -> chevronLeft.sourceImage
            "collapse" -> collapse.sourceImage
            "copy" -> copy.sourceImage
            "feedback" -> feedback.sourceImage
            "more" -> more.sourceImage
            "favorite.outlined" -> favoriteOutlined.sourceImage
            "restart" -> restart.sourceImage
            "global" -> global.sourceImage
            "cpu" -> resourceImage(reader, "cpu.svg")
            "arrow-right" -> arrowRight.sourceImage
            "memory" -> resourceImage(reader, "memory.svg")
            "space" -> resourceImage(reader, "space.svg")
            "os-windows" -> resourceImage(reader, "third-party/windows.svg")
            "connection-hibernated" -> connectionHibernated.sourceImage
            "chevron-down" -> chevronDown.sourceImage
            "rename" -> rename.sourceImage
            "connection-active" -> connectionActive.sourceImage
            "add" -> add.sourceImage
            "download" -> download.sourceImage
            "link" -> link.sourceImage
            "external.link" -> externalLink.sourceImage
            "context.help" -> contextHelp.sourceImage
            "running" -> running.sourceImage
            "close" -> close.sourceImage
            "list" -> null
            "vcs" -> vcs.sourceImage
            "panel" -> panel.sourceImage
            "documentation" -> documentation.sourceImage
            "whats.new" -> whatsNew.sourceImage
            "home" -> home.sourceImage
            "offline" -> offline.sourceImage
            "new-chat" -> newChat.sourceImage
            else -> null
        }
    }
}
