/*
 * Builds a SnackbarEventsConsumer from two lambdas and forwards each call unchanged. The JvmName
 * makes Java callers see this function in class SnackbarEventsConsumerKt.
 */
@file:JvmName("SnackbarEventsConsumerKt")

package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult

fun SnackbarEventsConsumer(
    showMethod: suspend (SnackbarInfo) -> SnackbarResult,
    dismissMethod: (SnackbarInfo) -> Unit
): SnackbarEventsConsumer = object : SnackbarEventsConsumer {
    override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult = showMethod(info)
    override fun dismissSnackbar(info: SnackbarInfo) {
        dismissMethod(info)
    }
}
