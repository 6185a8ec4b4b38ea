/*
 * Defines Koin modules that wire up exception collection and reporting. Both public modules
 * include a shared one binding the collector, coroutine handler and reporter, and differ only in
 * the submitter: real submission, or logging without sending.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineExceptionHandler
import org.koin.core.module.Module
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

private val commonModule: Module = module {
    single<ExceptionCollector> { ExceptionCollectorImpl() }

    single<CoroutineExceptionHandler> { CoroutineExceptionReporter(get()) }

    // createdAtStart makes Koin build the reporter when the application starts rather than on
    // first lookup.
    single(createdAtStart = true) {
        ExceptionReporter(
            get(),
            get(),
            get(),
            get<SettingsManager>().settings,
            get(),
            get(),
            uiGlobalState = get()
        )
    }
}

val eaModule: Module = module {
    includes(commonModule)

    // -DEXCEPTION_SERVER_SUBMIT_ENDPOINT points submission at a local stand-in of the report server.
    single<ExceptionSubmitter> {
        // With the property set, its value is passed as the endpoint; otherwise the two-argument
        // constructor is used.
        System.getProperty("EXCEPTION_SERVER_SUBMIT_ENDPOINT")?.let { ExceptionSubmitterImpl(get(), get(), it) } ?: ExceptionSubmitterImpl(get(), get())
    }
}

val eaModuleWithDummySubmitter: Module = module {
    includes(commonModule)

    single<ExceptionSubmitter> {
        object : ExceptionSubmitter {
            override suspend fun submit(exception: ExceptionData): Int? {
                Logger.debug("It's a snapshot build or an integration test, exception ${exception.className} is not reported")

                return null
            }
        }
    }
}
