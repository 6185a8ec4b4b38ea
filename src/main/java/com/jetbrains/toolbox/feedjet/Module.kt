/*
 * Registers a single FeedjetManager with Koin, resolving six dependencies by type and binding it
 * as a ProtocolHandler.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import org.koin.dsl.bind
import org.koin.dsl.module

val feedjetModule = module {
    single { FeedjetManager(get(), get(), get(), get(), get(), get()) } bind ProtocolHandler::class
}
