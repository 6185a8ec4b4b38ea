/*
 * Wires browser native messaging host registration with Koin dependency injection. A shared
 * ManifestMetadataProvider feeds the Chrome and Firefox manifest creators. Each creator is wrapped
 * in a CreateFileStrategy that is named by a CreateFile qualifier and also bound as
 * RegistrationStrategy. For each OS, named registrars pair a target manifest path with the
 * strategies to apply. NativeMessagingHostManager then receives every matching definition through
 * getAll() and is built eagerly.
 */
package com.jetbrains.toolbox.extension

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.creator.ChromeManifestCreator
import com.jetbrains.toolbox.extension.manifest.creator.FirefoxManifestCreator
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostManager
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostRegistrar
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostRegistrarImpl
import com.jetbrains.toolbox.extension.registration.strategy.CreateFileStrategy
import com.jetbrains.toolbox.extension.registration.strategy.RegistrationStrategy
import com.jetbrains.toolbox.extension.registration.strategy.UpdateRegistryStrategy
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val extensionIntegrationModule = module {
  // This single id feeds the metadata provider, the Mac manifest file names and the Windows
  // registry key paths, so changing it changes all of them together.
  val appId = "com.jetbrains.toolbox"

  single {
    ManifestMetadataProvider(get(), get(), appId)
  }

  // Both strategies are bound to the same RegistrationStrategy type, so the registrars below pick
  // one by its CreateFile qualifier.
  single(named(CreateFile.Chrome)) {
    CreateFileStrategy(ChromeManifestCreator(get<ManifestMetadataProvider>(), get()), get())
  } bind RegistrationStrategy::class

  single(named(CreateFile.Firefox)) {
    CreateFileStrategy(FirefoxManifestCreator(get<ManifestMetadataProvider>(), get()), get())
  } bind RegistrationStrategy::class

  // OS.type is read once, when the module is built, so only the current platform's registrars are
  // ever defined.
  when (OS.type) {
    OS.Type.Mac -> {
      single(named("chrome-registrar")) {
        NativeMessagingHostRegistrarImpl(
          get<WellKnownPaths>().localAppData / "Google" / "Chrome" / "NativeMessagingHosts" / "$appId.json",
          listOf(get<RegistrationStrategy>(named(CreateFile.Chrome))),
        )
      } bind NativeMessagingHostRegistrar::class

      // Chromium reuses the Chrome strategy, so it gets the same manifest content in its own
      // folder.
      single(named("chromium-registrar")) {
        NativeMessagingHostRegistrarImpl(
          get<WellKnownPaths>().localAppData / "Chromium" / "NativeMessagingHosts" / "$appId.json",
          listOf(get<RegistrationStrategy>(named(CreateFile.Chrome))),
        )
      } bind NativeMessagingHostRegistrar::class

      single(named("firefox-registrar")) {
        NativeMessagingHostRegistrarImpl(
          get<WellKnownPaths>().localAppData / "Mozilla" / "NativeMessagingHosts" / "$appId.json",
          listOf(get<RegistrationStrategy>(named(CreateFile.Firefox))),
        )
      } bind NativeMessagingHostRegistrar::class
    }

    // No native messaging host registrars on Linux
    OS.Type.Linux -> Unit

    // On Windows the manifest lives under the Toolbox data location, and a registry strategy is
    // listed after the file strategy for each browser. No Chromium registrar is defined on this
    // platform.
    OS.Type.Windows -> {
      single(named("chrome-registrar")) {
        NativeMessagingHostRegistrarImpl(
          get<WellKnownPaths>().toolboxDataLocation / "extension-helper" / "chrome.json",
          listOf(
            get<RegistrationStrategy>(named(CreateFile.Chrome)),
            UpdateRegistryStrategy(get(), "Software\\Google\\Chrome\\NativeMessagingHosts\\$appId")
          ),
        )
      } bind NativeMessagingHostRegistrar::class

      single(named("firefox-registrar")) {
        NativeMessagingHostRegistrarImpl(
          get<WellKnownPaths>().toolboxDataLocation / "extension-helper" / "firefox.json",
          listOf(
            get<RegistrationStrategy>(named(CreateFile.Firefox)),
            UpdateRegistryStrategy(get(), "Software\\Mozilla\\NativeMessagingHosts\\$appId")
          ),
        )
      } bind NativeMessagingHostRegistrar::class
    }
  }

  // createdAtStart makes Koin build the manager when the container starts rather than on first
  // lookup. On Linux it gets no registrars from this module.
  single(createdAtStart = true) {
    NativeMessagingHostManager(getAll(), get(), get())
  }
}
