package com.jetbrains.toolbox.diskUsage

/**
 * Hands the receiver map straight to the CategoryDiskUsage constructor.
 */
public inline fun <K, V> Map<K, V>.toCategoryDiskUsage(): CategoryDiskUsage = CategoryDiskUsage(this)
