/*
 * Stores plugin information for each tool installation directory, where the directory path string
 * is the outer key. Within a directory, entries are keyed by a timestamp plus a sequence number.
 * Concurrent maps and an atomic counter let callers add entries from several threads.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class EnterpriseNotificationManager(private val clock: Clock) {
    private val counter = AtomicLong()
    private val installedPlugins = ConcurrentHashMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
    private val disabledPlugins = ConcurrentHashMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
    private val vmOptionsChanged = ConcurrentHashMap<String, Instant>()

    fun addInstalledPluginInfo(item: ToolInstance, info: PluginInfo) {
        addInfo(item, info, installedPlugins)
    }

    private fun addInfo(
        item: ToolInstance,
        info: PluginInfo,
        map: MutableMap<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>
    ) {
        // computeIfAbsent creates a directory's inner map only once. The counter value keeps two
        // keys distinct even when clock.now() returns the same instant for both.
        map.computeIfAbsent(item.key()) { ConcurrentHashMap() }[UniqueTimeKey(clock.now(), counter.incrementAndGet())] = info
    }

    private fun ToolInstance.key() = channel.installationDirectory.toString()

    /**
     * The generated equality compares both fields, so two keys with the same instant but different
     * counter values stay separate entries.
     */
    private data class UniqueTimeKey(private val time: Instant, private val order: Long)
}
