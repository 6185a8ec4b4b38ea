/*
 * Registers platform-specific package extractors as Koin singletons, each bound as
 * PackageExtractor so they can be resolved together. The OS checks run when the module is built,
 * so only the current platform's extractors are defined. Most extractors are wrapped in
 * StrippingExtractor, and get() fills their constructor arguments from the container.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.platform.OS
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.bind
import org.koin.dsl.module

val packageExtractorsModule = module {

    // the cross-platform simple zip extractor should be always available
    single<StrippingExtractor>(qualifier = TypeQualifier(ZipExtractor::class)) {
        StrippingExtractor((ZipExtractor(get())),
            get())
    }.bind<PackageExtractor>()

    if (OS.isUnix()) {
        // Unlike the other extractors, this one is registered without a StrippingExtractor
        // wrapper.
        single<UnixTarGzExtractor> {
            UnixTarGzExtractor(get(), get())
        }.bind<PackageExtractor>()
    }

    if (OS.isWindows) {
        // Bound as SevenZipLocator, so get() can resolve it by that type.
        single<NearExecutable7zLocator> {
            NearExecutable7zLocator(get(), get())
        }.bind<SevenZipLocator>()

        single<StrippingExtractor>(qualifier = TypeQualifier(Windows7zExtractor::class)) {
            StrippingExtractor(
                Windows7zExtractor(get(), get(), get()),
                get()
            )
        }.bind<PackageExtractor>()

        single<StrippingExtractor>(qualifier = TypeQualifier(WindowsToolboxWpfExtractor::class)) {
            StrippingExtractor(
                WindowsToolboxWpfExtractor(get()),
                get()
            )
        }.bind<PackageExtractor>()

        single<StrippingExtractor>(qualifier = TypeQualifier(NsisElectronExtractor::class)) {
            StrippingExtractor(
                NsisElectronExtractor(get(), get(), get()),
                get()
            )
        }.bind<PackageExtractor>()
    }

    if (OS.isMac) {
        // On macOS only the DMG extractor is added, and its four dependencies are resolved from
        // the container.
        single<StrippingExtractor>(qualifier = TypeQualifier(MacOsDmgExtractor::class)) {
            StrippingExtractor(
                MacOsDmgExtractor(get(), get(), get(), get()),
                get()
            )
        }.bind<PackageExtractor>()
    }
}
